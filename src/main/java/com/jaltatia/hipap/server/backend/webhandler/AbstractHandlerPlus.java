/*
 * Shared base for the JSON web handlers, holding the calling user, the parsed request JSON and an
 * entity manager, plus helpers to read a JSON body, open entity managers, check roles and write
 * OK, 400, 403 or error replies. Every reply helper marks the Jetty request handled, so one call
 * finishes a request.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.db.DAO.DatabaseManager;
import com.jaltatia.hipap.server.db.model.Role;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public abstract class AbstractHandlerPlus extends AbstractHandler {

    /**
     * Set only by the three-argument constructor; the no-argument one leaves all three fields
     * null.
     */
    protected User user = null;
    
    protected JSONObject jso = null;
    
    protected EntityManager em = null;

    public AbstractHandlerPlus() {
        
    }

    public AbstractHandlerPlus(User user, JSONObject jso, EntityManager em) {
        super();
        this.user = user;
        this.jso = jso;
        this.em = em;
    }

    protected void rollback(EntityManager em) {
        em.getTransaction().rollback();
    }

    /**
     * Only the first line of the body is read, so the JSON must sit on one line; any failure while
     * reading or parsing is turned into InvalidInputException.
     */
    protected JSONObject getRequestJSON(HttpServletRequest request) throws InvalidInputException {
        String jsonString = new String();
        JSONObject jso = null;

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader((new MultiReadHttpServletRequestWrapper(request)).getInputStream()));
            if (br != null) {
                jsonString = br.readLine();
            }
            jso = JSONObject.fromObject(jsonString);

            return jso;
        } catch (Exception e) {
            e.printStackTrace();
            throw new InvalidInputException();
        }
    }
    
    /**
     * Each call builds a new EntityManager from the shared factory, so the caller owns it and must
     * close it.
     */
    protected EntityManager getEntityManager() {
        return DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
    }

    /**
     * True only when the key is present and its string value equals the target term's name, for
     * example key RESPONSE with target OK needs the value "OK".
     */
    public boolean checkJSONVal(JSONObject jso, Term key, Term target) {
        if (jso.containsKey(key.name()) && 
                jso.getString(key.name()).equals(target.name())) {
            return true;
        }
        return false;
    }
    
    /**
     * Writes the given text as the body with status 200.
     */
    protected void returnHandler(Request baseRequest, HttpServletResponse response,
            String result) throws IOException {
        PrintWriter writer = response.getWriter();
        
        writer.print(result);
        response.setStatus(HttpServletResponse.SC_OK);
        baseRequest.setHandled(true);
    }
    
    /**
     * Sets only the status; no body is written.
     */
    protected void returnBadRequest (Request baseRequest, HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        baseRequest.setHandled(true);
    }
    
    protected void returnForbidden (Request baseRequest, HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        baseRequest.setHandled(true);
    }
    /**
     * Reports failure inside a 200 response: the body echoes the request name from jso, sets
     * RESPONSE to ERROR and carries msg under ERR_MSG, so clients must read RESPONSE rather than
     * the status.
     */
    protected void returnErrorResponse(Request baseRequest, HttpServletRequest request,
            HttpServletResponse response, String msg, JSONObject jso) throws IOException {
        JSONObject result = new JSONObject();
        result.put(Term.REQUEST, jso.get(Term.REQUEST.name()));
        result.put(Term.RESPONSE, Term.ERROR);
        result.put(Term.ERR_MSG, msg);
        PrintWriter writer = response.getWriter();
        writer.print(result);
        response.setStatus(HttpServletResponse.SC_OK);
        baseRequest.setHandled(true);
    }
    
    /**
     * Same error reply with the fixed text "Operation failed".
     */
    protected void returnErrorResponse(Request baseRequest, HttpServletRequest request,
            HttpServletResponse response, JSONObject jso) throws IOException {
        String msg = "Operation failed";
        returnErrorResponse(baseRequest, request, response, msg, jso);
    }
    
    /**
     * Roles form a ladder: an ADMIN target needs ADMIN, a MANAGER target takes ADMIN or MANAGER, a
     * GUEST target takes any role, and any other target, null included, is refused; for example a
     * GUEST user asking for a MANAGER target gets false.
     */
    public boolean userAuthorityValid(User user, Role targetRole) {
        Role currentRole = user.getRole();
        if (targetRole == Role.ADMIN && currentRole == Role.ADMIN) {
            return true;
        } else if (targetRole == Role.MANAGER && 
                (currentRole == Role.ADMIN || currentRole == Role.MANAGER)) {
            return true;
        } else if (targetRole == Role.GUEST) {
            return true;
        }
        return false;
    }

}
