/*
 * Answers a user-list request by building a UserService from the request JSON and entity manager
 * and returning the JSON object produced by getUserListJso, without reshaping it.
 */
package com.jaltatia.hipap.server.backend.webhandler.account;

import com.jaltatia.hipap.server.backend.service.UserService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class GetUserListHandler extends AbstractWebHandler {

    public GetUserListHandler(User user, JSONObject jso, EntityManager em) {
        super(user, jso, em);
    }

    /* (non-Javadoc)
     * @see com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler#doService(net.sf.json.JSONObject, javax.persistence.EntityManager)
     */
    @Override
    public JSONObject doService(JSONObject jso, EntityManager em)
            throws InvalidInputException, DatabaseException, Exception {
        // A new service on each call means the handler caches nothing between requests; any
        // exception from the lookup propagates out of doService.
        UserService userService = new UserService(jso, em);
        return userService.getUserListJso();
    }

}
