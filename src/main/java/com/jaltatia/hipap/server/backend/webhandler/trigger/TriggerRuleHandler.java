/*
 * Runs a test of a rule by having a RuleService, built from the request JSON, entity manager and
 * inherited user, perform testRule; its JSON result becomes the response.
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
 * TriggerRuleHandler.java
 *   test the given rule.
 */
public class TriggerRuleHandler extends AbstractWebHandler
{
    /**
     * Passes its three arguments to AbstractWebHandler.
     */
    public TriggerRuleHandler(final User user, final JSONObject jso, final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em) throws InvalidInputException, DatabaseException, Exception
    {
        // Exceptions raised during testRule are not caught here and reach the caller.
        RuleService ruleService = new RuleService(jso, em, user);
        return ruleService.testRule();
    }
}
