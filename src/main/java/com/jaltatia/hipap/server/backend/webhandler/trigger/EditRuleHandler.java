/*
 * Edits a rule in two ordered steps: a MailService first applies mail settings from the request
 * JSON through setMailConfig. Then a RuleService over the same JSON, entity manager and inherited
 * user runs editRule, and its response is returned.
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
 * EditRuleHandler.java
 *   handle editing the existing rule.
 */
public class EditRuleHandler extends AbstractWebHandler
{
    /**
     * Hands user, JSON and entity manager to AbstractWebHandler.
     */
    public EditRuleHandler(final User user, final JSONObject jso, final EntityManager em)
    {
        super(user, jso, em);
    }

    @Override
    public JSONObject doService(final JSONObject jso, final EntityManager em) throws InvalidInputException, DatabaseException, Exception
    {
        // If setMailConfig throws, editRule does not run for that request.
        MailService mailService = new MailService(jso, em);
        mailService.setMailConfig();

        RuleService ruleService = new RuleService(jso, em, user);
        return ruleService.editRule();
    }
}
