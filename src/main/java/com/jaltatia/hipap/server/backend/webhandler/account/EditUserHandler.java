/*
 * Handles an edit-user request by handing the request JSON and entity manager to a new UserService
 * and returning the JSON built by its editUser call.
 */
package com.jaltatia.hipap.server.backend.webhandler.account;

import com.jaltatia.hipap.server.backend.service.UserService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class EditUserHandler extends AbstractWebHandler {

    public EditUserHandler(User user, JSONObject jso, EntityManager em) {
        super(user, jso, em);
    }

    /* (non-Javadoc)
     * @see com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler#doService(net.sf.json.JSONObject, javax.persistence.EntityManager)
     */
    @Override
    public JSONObject doService(JSONObject jso, EntityManager em)
            throws InvalidInputException, DatabaseException, Exception {
        // Only the doService arguments reach the service; the user given to the constructor is not
        // passed on, and exceptions from editUser propagate unchanged.
        UserService userService = new UserService(jso, em);
        return userService.editUser();
    }

}
