/*
 * Serves a rule delete request by building a RuleService from the request JSON, entity manager and
 * inherited user, then returning its deleteRule result.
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
 * DeleteRuleHandler.java
 *   handle deleting  rule item in rule edit page.
 */
public class DeleteRuleHandler extends AbstractWebHandler
{
    /**
     * Forwards all three arguments to the superclass constructor.
     */
    public DeleteRuleHandler(final User user, final JSONObject jso, final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em) throws InvalidInputException, DatabaseException, Exception
    {
        // Exceptions from deleteRule are not caught and reach the caller unchanged.
        RuleService ruleService = new RuleService(jso, em, user);
        return ruleService.deleteRule();
    }
}
