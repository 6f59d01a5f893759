/*
 * Returns a fixed JSON object after a long pause, with no service or database work.
 */
package com.jaltatia.hipap.server.backend.webhandler.misc;

import com.jaltatia.hipap.server.backend.webhandler.AbstractWebHandler;
import com.jaltatia.hipap.server.backend.webhandler.Term;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class TestHandler extends AbstractWebHandler{

	public TestHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	@Override
	public JSONObject doService(JSONObject jso, EntityManager em) throws InvalidInputException, DatabaseException, Exception {
		
		JSONObject result = new JSONObject();
		
		// The reply is keyed by Term.DATA with the constant value hello.
		result.put(Term.DATA, "hello");
		
		System.out.println("go sleep");
		// 20000 ms blocks the calling thread for 20 seconds after a console message, before the
		// result is returned.
		Thread.sleep(20000);
		
		return result;
	}
	

}
