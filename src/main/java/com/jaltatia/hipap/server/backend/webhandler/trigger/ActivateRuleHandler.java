/*
 * Handles a rule activation request by building a RuleService from the request JSON, entity
 * manager and inherited user, then returning the result of activateRuleList.
 */
package com.jaltatia.hipap.server.backend.webhandler.trigger;

import com.jaltatia.hipap.server.backend.service.RuleService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

/**
 * ActivateRuleHandler.java
 *   handle activating one/multiple rule item.
 */
public class ActivateRuleHandler extends AbstractWebHandler
{
    /**
     * Only forwards its three arguments to the superclass constructor.
     */
    public ActivateRuleHandler(final User user, final JSONObject jso,
            final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em)
            throws InvalidInputException, DatabaseException, Exception
    {
        // A fresh RuleService is made on each call, so it shares no state with other requests.
        RuleService ruleService = new RuleService(jso, em, user);
        return ruleService.activateRuleList();
    }
}
