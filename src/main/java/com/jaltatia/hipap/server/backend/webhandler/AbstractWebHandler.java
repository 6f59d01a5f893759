/*
 * Runs one service call inside a database transaction: a fresh entity manager is opened and a
 * transaction begun, the subclass's doService builds a result JSON, the request name and RESPONSE
 * OK are added, the transaction commits and the result is written. InvalidInputException gives
 * 400, any other exception gives an error body, each after a rollback, and the entity manager is
 * always closed.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;

import java.io.IOException;

import javax.persistence.EntityManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract method which handles the user behavior.
 *
 */
public abstract class AbstractWebHandler extends AbstractHandlerPlus implements ServiceInterface
{
    private static final Logger logger = LoggerFactory.getLogger(AbstractWebHandler.class);

    /**
     * @param user
     *            the user who sends the command
     * @param jso
     *            the jso which contains the key information for action
     * @param em
     *            the entity manager connecting to the database.
     */
    public AbstractWebHandler(User user, JSONObject jso, EntityManager em) {
        super(user, jso, em);
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        // This local entity manager hides the em field, so doService works on a new one rather
        // than the one passed to the constructor.
        EntityManager em = this.getEntityManager();
        em.getTransaction().begin();
        // Set before any writer is taken from the response, since the encoding cannot change after
        // getWriter.
        response.setCharacterEncoding("UTF-8");
        try {
            JSONObject result = doService(jso, em);
            // store result object to http response
            result.put(Term.REQUEST, jso.getString(Term.REQUEST.name()));
            result.put(Term.RESPONSE, Term.OK);
            // Commit comes before the reply is written, so a failed commit falls into a catch and
            // the client gets an error, not OK.
            em.getTransaction().commit();
            
            returnHandler(baseRequest, response, result.toString());
        } catch (InvalidInputException iie) {
            logger.warn(iie.toString(), iie);
            // The 400 reply is written before the rollback, so a rollback failure cannot stop the
            // reply.
            returnBadRequest(baseRequest, response);
            rollback(em);
            return;
        } catch (DatabaseException de) {
            logger.warn(de.toString(), de);

            returnErrorResponse(baseRequest, request, response, de.getMessage(), jso);
            rollback(em);
            return;
        } catch (Exception e) {

            logger.warn(e.toString(), e);
            returnErrorResponse(baseRequest, request, response, e.getMessage(), jso);
            rollback(em);
            return;
        } finally {
            // Runs on success and on every caught path, so each request's entity manager is
            // closed.
            em.close();
        }
    }

}
