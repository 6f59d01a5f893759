/*
 * Re-saves every rule after passing its action back through setAction, all within one transaction.
 */
package com.jaltatia.hipap.server.backend.data.upgrade.v206;

import com.jaltatia.hipap.server.backend.data.upgrade.AbstractUpgradeData;
import com.jaltatia.hipap.server.db.DAO.RuleDAO;
import com.jaltatia.hipap.server.db.model.Rule;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;

public class UpgradeRule extends AbstractUpgradeData {

    @Override
    protected void doUpgrade(EntityManager em) throws Exception {
        RuleDAO ruleDAO = new RuleDAO(em);
        List<Rule> ruleList = ruleDAO.getRuleList();
        // A null or empty rule list ends the step at once, and the transaction then commits with
        // nothing changed.
        if (CollectionUtils.isEmpty(ruleList)) {
            return;
        }
        logger.debug("upgrade rules");
        // Rules are edited one at a time; an exception from any editRule rolls back the edits made
        // before it.
        for (Rule rule : ruleList) {
            rule.setAction(rule.getAction());
            ruleDAO.editRule(rule);
        }
    }

}
