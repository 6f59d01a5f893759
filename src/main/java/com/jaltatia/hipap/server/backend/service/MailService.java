/*
 * Reads and saves the single stored mail configuration and makes a saved one take effect at once
 * by copying it into the MailSenderInfo singleton. setGmailConfig must have stored Gmail tokens
 * before setMailConfig will accept the gmail auth type. The config is always loaded through
 * MailConfigDAO first, or created new when absent, and then updated field by field.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.backend.trigger.MailSenderInfo;
import com.jaltatia.hipap.server.db.DAO.MailConfigDAO;
import com.jaltatia.hipap.server.db.model.MailConfig;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;
import com.jaltatia.hipap.server.exception.LogicException;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

public class MailService extends AbstractService{
	private MailConfigDAO mcDAO;
	private EntityManager em;

	public MailService(JSONObject jso,EntityManager em){
		this.jso=jso;
		this.em=em;
		this.mcDAO=new MailConfigDAO(em);
	}
	
	public JSONObject getMailConfig() throws Exception  {
		MailConfig mc;
		JSONObject mcJSON;
		try {
			mc = mcDAO.getMailConfig();
			mcJSON = JSONObject.fromObject(mc);
			if(mc!=null){
				mcJSON.discard("mailConfigID").discard("accessToken").discard("refreshToken").discard("mailServerPassword");
			}else{
				mcJSON=JSONObject.fromObject(new MailConfig());
				mcJSON.put("authType", "default");
				mcJSON.put("mailServerPort", 25);
				mcJSON.put("mailServerAddr", "127.0.0.1");
			}
			return fillResult(mcJSON);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("MISC_HANDLER.GET_MAIL_CONFIG_FAILED");
		}
	}
	
	/**
	 * Expects access_token, refresh_token and gmail_account keys and marks Gmail as valid, but
	 * leaves authType unchanged, so a later setMailConfig must select gmail.
	 */
	public JSONObject setGmailConfig(JSONObject tokenJso) throws Exception{
		MailConfig mc = mcDAO.getMailConfig();
		if(mc==null){
			mc = new MailConfig();
		}
		mc.setAccessToken(tokenJso.getString("access_token"));
		mc.setRefreshToken(tokenJso.getString("refresh_token"));
		mc.setGmailAccount(tokenJso.getString("gmail_account"));
		mc.setGmailIsValid(1);
		mcDAO.setMailConfig(mc);
		
		return fillResult("Gmail config complete");
	}
	
	/**
	 * default needs all five server fields, except that a missing or empty password keeps the stored
	 * one (getMailConfig does not return it); gmail is refused until setGmailConfig has run. Missing
	 * fields or another authType give InvalidInputException.
	 */
	public JSONObject setMailConfig() throws Exception{
		JSONObject mailJSON = jso.getJSONObject("DATA").getJSONObject("mailConfig");
		MailConfig mc = mcDAO.getMailConfig();
		if(mc==null){
			mc = new MailConfig();
		}
		
		// Read outside the try block, so a missing authType surfaces as the JSON library's
		// exception rather than InvalidInputException.
		String authType = mailJSON.getString("authType");
		try{
			if(authType.equals("default")){
				mc.setAuthType(authType);
				mc.setMailServerAddr(mailJSON.getString("mailServerAddr"));
				mc.setMailServerPort(mailJSON.getInt("mailServerPort"));
				mc.setMailSSLEnable(mailJSON.getInt("mailSSLEnable"));
				mc.setMailServerUsername(mailJSON.getString("mailServerUsername"));
				// With an empty password and one already stored, the stored one is kept; with
				// nothing stored, the sent value is required even if empty.
				if(mailJSON.optString("mailServerPassword").length()>0 || mc.getMailServerPassword()==null){
					mc.setMailServerPassword(mailJSON.getString("mailServerPassword"));
				}
			}else if(authType.equals("gmail")){
				if(!mc.getGmailIsValid().equals(1)){
					throw new LogicException("Gmail config incomplete");
				}else{
					mc.setAuthType(authType);
				}
			}else{
				throw new Exception();
			}
		}catch(LogicException le){
			throw le;
		}catch(Exception e){
			e.printStackTrace();
			throw new InvalidInputException();
		}
		
		MailConfigDAO mcDAO = new MailConfigDAO(em);
		try {
			mcDAO.setMailConfig(mc);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DatabaseException("MISC_HANDLER.EDIT_MAIL_CONFIG_FAILED");
		}
		
		// Pushing the values into the singleton lets mail sending pick them up without reloading
		// from the database; the gmail branch updates only the token and account, so the earlier
		// SMTP fields stay in place.
		MailSenderInfo.getInstance().setAuthType(mc.getAuthType());
		if(!mc.getAuthType().equals("gmail")){
			MailSenderInfo.getInstance().setMailServerHost(mc.getMailServerAddr());
			MailSenderInfo.getInstance().setMailServerPort(mc.getMailServerPort()+"");
			MailSenderInfo.getInstance().setMailssl_enable(mc.getMailSSLEnable());
			MailSenderInfo.getInstance().setUserName(mc.getMailServerUsername());
			MailSenderInfo.getInstance().setPassword(mc.getMailServerPassword());
			MailSenderInfo.getInstance().setValidate(true);
			MailSenderInfo.getInstance().setServerOK(true);
			MailSenderInfo.getInstance().setFromAddress(mc.getMailServerUsername());
		}else{
			MailSenderInfo.getInstance().setRefreshToken(mc.getRefreshToken());
			MailSenderInfo.getInstance().setGmailAccount(mc.getGmailAccount());
		}
		
		// Logged through a LogService with no arguments, whose saveLog opens its own
		// EntityManager; the message carries the server address even when gmail is chosen.
		String msg = RL.get("PREFERENCE_HANDLER.INFO.MAIL_SERVER_CHANGE")+mc.getMailServerAddr();
		LogService log = new LogService();
		log.info(msg);
		return fillResult("Mail configuration edited");
	}
}
