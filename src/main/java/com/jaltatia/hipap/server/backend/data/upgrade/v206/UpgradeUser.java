/*
 * Re-saves every user after passing email and telephone back through their setters, reading and
 * writing through one UserDAO on the shared EntityManager.
 */
package com.jaltatia.hipap.server.backend.data.upgrade.v206;

import com.jaltatia.hipap.server.backend.data.upgrade.AbstractUpgradeData;
import com.jaltatia.hipap.server.db.DAO.UserDAO;
import com.jaltatia.hipap.server.db.model.User;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;

public class UpgradeUser extends AbstractUpgradeData {

    @SuppressWarnings("deprecation")
    @Override
    protected void doUpgrade(EntityManager em) throws Exception {
        UserDAO userDAO = new UserDAO(em);
        List<User> userList = userDAO.getUserList();
        // Having no users is only a warning, not a failure: the step returns and the empty
        // transaction commits.
        if (CollectionUtils.isEmpty(userList)) {
            logger.warn("Failed to find any user in db");
            return;
        }
        logger.debug("upgarde {} users", userList.size());
        for (User user : userList) {
            user.setEmail(user.getEmail());
            user.setTelephone(user.getTelephone());
            userDAO.editUser(user);
        }
    }

}
