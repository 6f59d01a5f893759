/*
 * Re-saves the single mail configuration, if one exists, after passing each of its six stored
 * values back through its own setter.
 */
package com.jaltatia.hipap.server.backend.data.upgrade.v206;

import com.jaltatia.hipap.server.backend.data.upgrade.AbstractUpgradeData;
import com.jaltatia.hipap.server.db.DAO.MailConfigDAO;
import com.jaltatia.hipap.server.db.model.MailConfig;

import javax.persistence.EntityManager;

public class UpgradeMailConfig extends AbstractUpgradeData {

    @Override
    protected void doUpgrade(EntityManager em) throws Exception {
        MailConfigDAO mcDAO = new MailConfigDAO(em);
        MailConfig mc = mcDAO.getMailConfig();
        if (mc != null) {
            logger.debug("upgrade MailConfig");
            // Each getter result is written back with the matching setter, so the value is stored
            // again in the form that setter produces; when there is no configuration (null),
            // nothing is written.
            mc.setMailServerAddr(mc.getMailServerAddr());
            mc.setMailServerPassword(mc.getMailServerPassword());
            mc.setMailServerUsername(mc.getMailServerUsername());
            mc.setRefreshToken(mc.getRefreshToken());
            mc.setAccessToken(mc.getAccessToken());
            mc.setGmailAccount(mc.getGmailAccount());
            mcDAO.setMailConfig(mc);
        }
    }

}
