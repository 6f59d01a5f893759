/*
 * Builds the rule list response by creating a RuleService from the request JSON, entity manager
 * and inherited user, then returning the object from getRuleListJso.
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
 * GetRuleListHandler.java
 *   handle getting rule list data for rule edit page.
 */
public class GetRuleListHandler extends AbstractWebHandler
{
    /**
     * Only delegates to the superclass constructor.
     */
    public GetRuleListHandler(final User user, final JSONObject jso, final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em) throws InvalidInputException, DatabaseException, Exception
    {
        // Each request gets its own service, and its exceptions pass through uncaught.
        RuleService ruleService = new RuleService(jso, em, user);
        return ruleService.getRuleListJso();
    }
}
