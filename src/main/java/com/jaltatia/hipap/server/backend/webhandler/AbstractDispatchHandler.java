/*
 * Routes a JSON request to a concrete handler in three steps: the value under the REQUEST key is
 * turned into a Direction by the subclass's getDirection, the caller's role is checked against
 * that Direction's authority, and the handler class it names is built by reflection with the same
 * user, JSON and entity manager and then handles the request. A bad or unknown request name ends
 * with 400 and too low a role with 403, each before any handler is built.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.db.model.Role;
import com.jaltatia.hipap.server.db.model.User;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.persistence.EntityManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract method for REST handlers.
 *
 */
public abstract class AbstractDispatchHandler extends AbstractHandlerPlus implements ExtractDirection
{
    
    private static final Logger logger = LoggerFactory.getLogger(AbstractDispatchHandler.class);

    /**
     * @param user the user who sends the command
     * @param jso the jso which contains the key information for action
     * @param em the entity manager connecting to the database.
     */
    public AbstractDispatchHandler(User user, JSONObject jso, EntityManager em){
        super(user, jso, em);
    }
    
    /**
     * 
     * @see org.eclipse.jetty.server.handler.AbstractHandler#handle(java.lang.String, org.eclipse.jetty.server.Request, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {

        // Stays null until a name resolves, so reaching step 2 means a Direction was found.
        Direction direction = null;

        //Step 1. parse and validate the user request
        try {
            // A missing REQUEST key throws here and lands in the catch below as a bad request.
            String directionName = jso.getString(Term.REQUEST.name());
            // Subclasses resolve through enum valueOf, so the name must match a constant exactly
            // and case-sensitively, and an unknown name throws IllegalArgumentException; for
            // example "ADD_USER" resolves in the account handler but "add_user" does not.
            direction = getDirection(directionName);
            // Covers a getDirection that returns null instead of throwing, so both paths end in
            // the same 400 response.
            if (direction == null) {
                throw new Exception();
            }
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            returnBadRequest(baseRequest, response);
            // Returning here keeps the role check and dispatch from running on a request that
            // failed to parse.
            return;
        }

        //Step 2. validate the user authority.
        Role authority = direction.getAuthority();
        // For example a MANAGER calling an ADMIN-only direction fails here and gets 403 without
        // any handler being built.
        if (!userAuthorityValid(this.user, authority)) {
            returnForbidden(baseRequest, response);
            return;
        }

        //Step 3. create the sub class handler by reflection
        Class<?> handlerClass = direction.getClazz();
        if (handlerClass != null) {
            try {
                // Every target class must declare a public constructor taking exactly (User,
                // JSONObject, EntityManager); getConstructor only finds public ones.
                Constructor<?> ctor = handlerClass.getConstructor(User.class, JSONObject.class,
                        EntityManager.class);
                // The delegate gets the same parsed JSON, so it does not read the request body
                // again.
                AbstractHandler handler = (AbstractHandler) ctor.newInstance(new Object[] { user, jso,
                        em });
                handler.handle(target, baseRequest, request, response);
            } catch (NoSuchMethodException e) {
                // Reflection failures are only logged, so in these cases this method writes no
                // status and does not mark the request handled.
                logger.warn(e.toString(), e);
            } catch (SecurityException e) {
                logger.warn(e.toString(), e);
            } catch (IllegalAccessException e) {
                logger.warn(e.toString(), e);
            } catch (IllegalArgumentException e) {
                logger.warn(e.toString(), e);
            } catch (InvocationTargetException e) {
                logger.warn(e.toString(), e);
            } catch (InstantiationException e) {
                logger.warn(e.toString(), e);
            }
        }

    }
}
