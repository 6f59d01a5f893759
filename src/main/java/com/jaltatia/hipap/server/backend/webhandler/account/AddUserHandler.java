/*
 * Handles an add-user request by handing the request JSON and entity manager to a new UserService
 * and returning whatever JSON its addUser call builds; the handler adds no checks or fields of its
 * own.
 */
package com.jaltatia.hipap.server.backend.webhandler.account;

import com.jaltatia.hipap.server.backend.service.UserService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class AddUserHandler extends AbstractWebHandler {

    public AddUserHandler(User user, JSONObject jso, EntityManager em) {
        super(user, jso, em);
    }

    /* (non-Javadoc)
     * @see com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler#doService(net.sf.json.JSONObject, javax.persistence.EntityManager)
     */
    @Override
    public JSONObject doService(JSONObject jso, EntityManager em)
            throws InvalidInputException, DatabaseException, Exception {
        // The service is built anew on each call from the doService arguments, and any exception
        // from addUser leaves this method unchanged.
        UserService userService = new UserService(jso, em);
        return userService.addUser();
    }

}
