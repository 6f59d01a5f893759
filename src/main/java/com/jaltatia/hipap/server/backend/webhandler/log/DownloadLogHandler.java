/*
 * Streams a log export as an attachment response. handle reads the date range, time zone offset,
 * search IDs, log type and credential from request parameters rather than from a JSON body, and
 * then checks the session. It then opens its own entity manager and lets LogService.downloadLog
 * write straight into the response output stream.
 */
package com.jaltatia.hipap.server.backend.webhandler.log;

import com.jaltatia.hipap.server.backend.service.LogService;
import com.jaltatia.hipap.server.backend.service.SessionService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractHandlerPlus;
import com.jaltatia.hipap.server.db.DAO.DatabaseManager;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;

import java.io.IOException;
import java.io.OutputStream;

import javax.persistence.EntityManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Request;

public class DownloadLogHandler extends AbstractHandlerPlus{

	public DownloadLogHandler(User user, JSONObject jso, EntityManager em) {
		super(user, jso, em);
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		String credential = null;
		Long startDate = null;
		Long endDate = null;
		Long timezoneOffset = null;
		String searchIDList = null;
		String logType = null;
		
		try
		{
			credential = request.getParameter("credential");
			String start = request.getParameter("startDate");
			String end = request.getParameter("endDate");
			// If timezoneOffset, startDate or endDate is missing or not numeric, this line or
			// parseLong throws, and each such failure ends in a bad-request response.
			timezoneOffset = new Long(request.getParameter("timezoneOffset"));
			searchIDList = request.getParameter("searchIDList");
			logType = request.getParameter("logType");
			startDate = Long.parseLong(start);
			endDate = Long.parseLong(end);

			// Equal bounds pass, but a start of 2000 with an end of 1000 is rejected as a bad
			// request.
			if (startDate > endDate)
			{
				throw new Exception();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			returnBadRequest(baseRequest, response);
			return;
		}
		
		try{
			// An invalid credential, or any failure while looking up its user, yields 401 with no
			// body.
			if (!SessionService.isValid(credential))
			{
				throw new Exception();
			}
			// The resolved user replaces the inherited user field and is what LogService receives.
			user = SessionService.getUser(credential);
		}catch (Exception e){
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			baseRequest.setHandled(true);
			return;
		}
		
		// Headers are set before getOutputStream so they are in place before any log bytes are
		// written.
		response.setContentType("application/x-xls");
        response.setHeader("Content-Disposition", "attachment; filename=\"PharosControlLog.xls\"");
        
        OutputStream outputStream = response.getOutputStream();
		
        // This entity manager is created here and closed in the finally block, whichever path the
        // download takes.
        em = DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
		LogService logService = new LogService(jso, em, user);
		try{
			logService.downloadLog(outputStream, startDate, endDate, timezoneOffset, logType, searchIDList);
			
			outputStream.flush();
	        outputStream.close();
			
		}catch (DatabaseException de){
			returnErrorResponse(baseRequest, request, response, de.getMessage(), jso);
			rollback(em);
		}catch (Exception e){
			e.printStackTrace();			
			returnErrorResponse(baseRequest, request, response, e.getMessage(), jso);
			rollback(em);
		}finally {
			em.close();
		}
		
		response.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);

	}

}
