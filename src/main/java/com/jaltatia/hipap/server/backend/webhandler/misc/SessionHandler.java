/*
 * Front router for API requests, running its stages in a fixed order. Multipart uploads go to
 * FirmwareUploadHandler, and /download/ goes to DownloadLogHandler, which does its own parameter
 * and credential handling. Every other request needs a JSON body whose credential SessionService
 * accepts before it is sent to one handler per path. Each handler created here receives the
 * resolved user and the inherited entity manager.
 */
package com.jaltatia.hipap.server.backend.webhandler.misc;

import com.jaltatia.hipap.server.backend.service.SessionService;
import com.jaltatia.hipap.server.backend.webhandler.AbstractHandlerPlus;
import com.jaltatia.hipap.server.backend.webhandler.AccountHandler;
import com.jaltatia.hipap.server.backend.webhandler.DeviceHandler;
import com.jaltatia.hipap.server.backend.webhandler.FirmwareHandler;
import com.jaltatia.hipap.server.backend.webhandler.FirmwareUploadHandler;
import com.jaltatia.hipap.server.backend.webhandler.LogHandler;
import com.jaltatia.hipap.server.backend.webhandler.MiscHandler;
import com.jaltatia.hipap.server.backend.webhandler.ScheduleHandler;
import com.jaltatia.hipap.server.backend.webhandler.Term;
import com.jaltatia.hipap.server.backend.webhandler.TriggerHandler;
import com.jaltatia.hipap.server.backend.webhandler.log.DownloadLogHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionHandler extends AbstractHandlerPlus{
	
	private static final Logger logger = LoggerFactory.getLogger(SessionHandler.class);

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		JSONObject jso = new JSONObject();
		
		//check if is file upload
		try{
			// Any multipart request stops here: only /firmwareupload/ gets a handler, and other
			// multipart targets return without a response being set. A failed check is only
			// logged, and processing falls through to the stages below.
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			if (isMultipart){
				if (target.equals("/firmwareupload/")){
					new FirmwareUploadHandler().handle(target, baseRequest, request, response);
				}
				return;
			}
		}catch (Exception e){
			logger.warn(e.toString(), e);
		}
		
		//check if is download request
		if (target.equals("/download/")){
			DownloadLogHandler downloadLogHandler = new DownloadLogHandler(user, jso, em);
			downloadLogHandler.handle(target, baseRequest, request, response);
			return;
		}

		//parse json request
		try{
			// A body that getRequestJSON cannot parse gets a bad request before any credential
			// check.
			jso = getRequestJSON(request);
		}catch (Exception e){
			logger.warn(e.toString(), e);
			returnBadRequest(baseRequest, response);
			return;
		}
		
		//credential verification

		try{
			// A missing credential key makes getString throw, which ends in 401 just like an
			// invalid credential.
			String credential = jso.getString(Term.CREDENTIAL.name());
			if (!SessionService.isValid(credential))
			{
				logger.info("request to " + target + " has an invalid credential");
				throw new Exception();
			}
			user = SessionService.getUser(credential);
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			baseRequest.setHandled(true);
			return;
		}
		
		//end credential verification

		//let handler do the job
		if (target.equals("/device/")){
			new DeviceHandler(user, jso, em).handle(target,baseRequest,request,response);
		} else if (target.equals("/firmware/")){
			new FirmwareHandler(user, jso, em).handle(target,baseRequest,request,response);
		} else if (target.equals("/user/")){
			new AccountHandler(user, jso, em).handle(target,baseRequest,request,response);
		} else if (target.equals("/task/")){
			new ScheduleHandler(user, jso, em).handle(target,baseRequest,request,response);
		} else if (target.equals("/trigger/")){
			new TriggerHandler(user, jso, em).handle(target,baseRequest,request,response);
		} else if (target.equals("/log/")){
			new LogHandler(user, jso, em).handle(target,baseRequest,request,response);
		} else if (target.equals("/misc/")){
			new MiscHandler(user, jso, em).handle(target,baseRequest,request,response);
		} 
	}
	
}
