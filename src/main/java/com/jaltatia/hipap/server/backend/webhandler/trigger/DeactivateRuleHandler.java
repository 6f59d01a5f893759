/*
 * Handles a rule deactivation request by building a RuleService from the request JSON, entity
 * manager and inherited user, then returning the response from deactivateRuleList directly.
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
 * DeactivateRuleHandler.java
 *   handle deactivating  rule item(s).
 */
public class DeactivateRuleHandler extends AbstractWebHandler
{
    /**
     * Forwards user, JSON and entity manager unchanged.
     */
    public DeactivateRuleHandler(final User user, final JSONObject jso,
            final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em)
            throws InvalidInputException, DatabaseException, Exception
    {
        // Each call uses its own service instance, so nothing carries over between requests.
        RuleService ruleService = new RuleService(jso, em, user);
        return ruleService.deactivateRuleList();
    }
}
