/*
 * Adds a rule in two ordered steps: a MailService first applies mail settings from the request
 * through setMailConfig. Then a RuleService built with the same JSON, entity manager and inherited
 * user adds the rule, and its response is returned.
 */
package com.jaltatia.hipap.server.backend.webhandler.trigger;

import com.jaltatia.hipap.server.backend.service.MailService;
import com.jaltatia.hipap.server.backend.service.RuleService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

/**
 * AddRuleHandler.java
 *   handle adding a new rule item.
 */
public class AddRuleHandler extends AbstractWebHandler
{
    /**
     * Passes user, JSON and entity manager to AbstractWebHandler.
     */
    public AddRuleHandler(final User user, final JSONObject jso, final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em) throws InvalidInputException, DatabaseException, Exception
    {
        // If setMailConfig throws, addRule is not reached and does not run for that request.
        MailService mailService = new MailService(jso, em);
        mailService.setMailConfig();

        RuleService ruleService = new RuleService(jso, em, user);
        return ruleService.addRule();
    }
}
