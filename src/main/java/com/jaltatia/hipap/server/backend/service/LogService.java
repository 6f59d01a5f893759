/*
 * Records log entries to the database and serves stored logs as JSON lists, for deletion requests
 * and as a spreadsheet export. Each logging call builds a fresh Log, optionally stamps device
 * details as a JSON string, and saves it through saveLog on its own EntityManager and transaction.
 * The list, delete and export methods instead use the logDAO field built on the EntityManager
 * given to the constructor, and closeDAO releases it. Exported rows pass through LogTuple, which
 * reads the JSON shape that the list methods produce, so any change to the Log fields or the
 * device JSON keys must reach both sides.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.db.DAO.DatabaseManager;
import com.jaltatia.hipap.server.db.DAO.LogDAO;
import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.Log;
import com.jaltatia.hipap.server.db.model.LogEventType;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;
import com.jaltatia.hipap.server.exception.LogicException;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.persistence.EntityManager;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogService extends AbstractService{
	static Logger logger = LoggerFactory.getLogger(LogService.class);
	/**
	 * Shared by the logging methods and their helpers: each logging call replaces it, then
	 * setDevice and saveLog fill it in.
	 */
	private Log myLog;
	private LogDAO logDAO;
	private EntityManager em;
	private User user;
	
	public LogService(JSONObject jso,EntityManager em,User user){
		super(jso);
		this.em= em;
		this.user=user;
		
		myLog = new Log();
		logDAO = new LogDAO(em);
	}
	
	/**
	 * Leaves jso, em and logDAO unset, so only the logging methods apply, since saveLog opens its
	 * own EntityManager.
	 */
	public LogService(){
	}

	
	
	/**
	 * Each logging variant starts from a new Log so that no message, device or date carries over
	 * from the previous call.
	 */
	public void info(String msg, Device device){
		myLog = new Log();
		myLog.setEventType(LogEventType.LOG);
		setDevice(device);
		saveLog(msg);
	}
	public void error(String msg, Device device){
		myLog = new Log();
		myLog.setEventType(LogEventType.ERROR);
		setDevice(device);
		saveLog(msg);
	}
	public void debug(String msg, Device device){
		myLog = new Log();
		myLog.setEventType(LogEventType.DEBUG);
		setDevice(device);
		saveLog(msg);
	}
	public void event(String msg, Device device){
		myLog = new Log();
		myLog.setEventType(LogEventType.EVENT);
		setDevice(device);
		saveLog(msg);
	}
	
	public void info(String msg){
		myLog = new Log();
		myLog.setEventType(LogEventType.LOG);
		saveLog(msg);
	}
	public void error(String msg){
		myLog = new Log();
		myLog.setEventType(LogEventType.ERROR);
		saveLog(msg);
	}
	public void debug(String msg){
		myLog = new Log();
		myLog.setEventType(LogEventType.DEBUG);
		saveLog(msg);
	}
	public void event(String msg){
		myLog = new Log();
		myLog.setEventType(LogEventType.EVENT);
		saveLog(msg);
	}
	
	/**
	 * Opens its own EntityManager and transaction, independent of the one passed to the
	 * constructor. Failures are printed and swallowed, so logging never throws to the caller. Its
	 * DAO is a local one, closed in finally, so the logDAO field keeps serving the list calls.
	 */
	private void saveLog(String msg){
		EntityManager em = DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
		LogDAO logDAO = new LogDAO(em);
		
		// The message and timestamp are set here for every variant, so the callers set only the
		// event type and device.
		myLog.setLogString(msg);
		Date d = new Date();
		Date createDate = new Date(d.getTime());
		myLog.setCreateDate(createDate);
		try{
			em.getTransaction().begin();
		logDAO.add(myLog);
		em.getTransaction().commit();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			logDAO.close();
		}
	}
	
	/**
	 * Stores the device as nested JSON, e.g.
	 * {"device":{"deviceID":..,"deviceName":..,"ipAddress":..,"macAddress":..}}, which
	 * getLogTupleFromJSON later parses back out of deviceString.
	 */
	private void setDevice(Device device){
		JSONObject js_device = new JSONObject();
		js_device.put("deviceID", device.getDeviceID());
		js_device.put("deviceName", device.getDeviceName());
		js_device.put("ipAddress", device.getIpAddress());
		js_device.put("macAddress", device.getMacAddress());
		
		JSONObject j = new JSONObject();
		j.put("device", js_device);
		myLog.setDeviceString(j.toString());
	}
	public JSONArray getLogList() throws Exception{
		List<Log> logList = logDAO.getLogList();
		return JSONArray.fromObject(logList);
	}

	public JSONArray getLogListWithoutLimit() throws Exception{
		List<Log> logList = logDAO.getLogListWithoutLimit();
		return JSONArray.fromObject(logList);
	}
	
	/**
	 * Passed through as is; getLogListJso returns it next to the list under the firstLog key.
	 */
	private Log getFirstLog(){
		return logDAO.getFirstLog();
	}
	/**
	 * Any failure in either query, or in serialising the Logs, becomes the same DatabaseException
	 * key.
	 */
	public JSONObject getLogListJso() throws DatabaseException{
		try{
			JSONObject dataBody = new JSONObject();
			dataBody.put("data",getLogList());
			dataBody.put("firstLog",getFirstLog());
			return fillResult(dataBody);
		}catch(Exception e){
			e.printStackTrace();
			throw new DatabaseException("LOG_HANDLER.LOG_DAO_ERR");
		}
	}
	/**
	 * Replaces the jso field with its DATA object, so later reads of jso see the inner object, and
	 * rebuilds logDAO on the constructor's EntityManager before dispatching, e.g.
	 * {"DATA":{"deleteType":"all"}} goes to deleteAllLog.
	 */
	public JSONObject deleteLog() throws Exception{
		jso = jso.getJSONObject("DATA");
		logDAO = new LogDAO(em);
		String deleteType = null;
		try{
			deleteType = jso.getString("deleteType");
		}catch(Exception e){
			throw new InvalidInputException();
		}

		if(deleteType.equals("selected")){
			return deleteSelectedLog(jso);
		}else if(deleteType.equals("interval")){
			return deleteIntervalLog(jso);
		}else if(deleteType.equals("all")){
			return deleteAllLog();
		}else{
			throw new InvalidInputException();
		}
	
	}

	/**
	 * Both bounds arrive as objects carrying epoch milliseconds under time, the same shape in
	 * which a serialised Date appears in the log list; a missing key or a non-numeric value
	 * becomes InvalidInputException.
	 */
	private JSONObject deleteIntervalLog(JSONObject jso) throws Exception{
		Date from;
		Date to;
		try{
			JSONObject startTime = jso.getJSONObject("startTime");
			JSONObject endTime = jso.getJSONObject("endTime");
			from = new Date(startTime.getLong("time"));
			to = new Date(endTime.getLong("time"));
		}catch(Exception e){
			throw new InvalidInputException();
		}
		logDAO.deleteLogWithPeriod(from, to);
		return fillResult(getLogList());
	}
	
	/**
	 * An empty list gives LogicException, which is rethrown unchanged so the caller sees that
	 * message key, while any other parsing problem becomes InvalidInputException.
	 */
	private JSONObject deleteSelectedLog(JSONObject jso) throws LogicException, InvalidInputException, DatabaseException {
		JSONArray logIDList = null;
		try{
			logIDList = jso.getJSONArray("logIDList");
			if(!(logIDList.isArray())||logIDList.isEmpty()){
				logDAO.close();
				throw new LogicException("LOG_HANDLER.ID_LIST_EMPTY");
			}
		}catch(LogicException le){
			throw le;
		}catch(Exception e){
			e.printStackTrace();
			throw new InvalidInputException();
		}
		
		try{
			// IDs are deleted one at a time, and each is written to the slf4j logger; any failure
			// turns into DatabaseException.
			for(int i=0;i<logIDList.size();i++){
				logDAO.deleteLog(logIDList.getLong(i));
				logger.info(RL.get("LOG_HANDLER.INFO.DELETE_LOG")+logIDList.getLong(i));
			}
			return fillResult(getLogList());
		}catch(Exception e){
			e.printStackTrace();
			throw new DatabaseException("LOG_HANDLER.LOG_DAO_ERR");
		}
	
	
	}
	public JSONObject deleteAllLog() throws DatabaseException{
		logDAO = new LogDAO(em);
		try{
			logDAO.deleteAllLog();
			return fillResult(getLogList());
		}catch(Exception e){
			e.printStackTrace();
			throw new DatabaseException("LOG_HANDLER.LOG_DAO_ERR");
		}
	}
	
	/**
	 * Reads logType from the top level of jso rather than from a DATA object, and answers with the
	 * refreshed list from getLogList.
	 */
	public JSONObject deleteLogWithType() throws InvalidInputException, DatabaseException{
		LogEventType type=null;
		try{
			type=LogEventType.fromString(jso.getString("logType"));
		}catch(Exception e){
			e.printStackTrace();
			throw new InvalidInputException();
		}
		
		logDAO = new LogDAO(em);
		try{
			logDAO.deleteLogs(type);
			return fillResult(getLogList());
		}catch(Exception e){
			throw new DatabaseException("LOG_HANDLER.LOG_DAO_ERR");
		}
		
	}
	
	public void closeDAO(){
		if(logDAO!=null)logDAO.close();
	}
	
	/**
	 * getLogList and getSearchedID run before the try block, so their exceptions reach the caller,
	 * while errors writing the workbook are only printed. The header goes in row 0 and matching
	 * logs fill rows from 1 onward.
	 */
	public void downloadLog(OutputStream outputStream,Long startDate,Long endDate,Long timezoneOffset,String logType,String searchIDList) throws Exception{
	
		String fileName= "log.xls";
		
		JSONArray logList=getLogList(logType);
		
		List<Long> searchedID=getSearchedID(searchIDList);
		
		try{
			WritableWorkbook book = Workbook.createWorkbook(outputStream) ;
			
			WritableSheet sheet = book.createSheet(fileName, 0);
			setSheetStyle(sheet);
			
	        WritableCellFormat wcfr=getCellFormat();
	        
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	        // client offset is in minutes, with the sign inverted relative to the raw UTC offset
	        TimeZone timezone = new SimpleTimeZone(-(int)(timezoneOffset * 60 * 1000), "client");
	        sdf.setTimeZone(timezone);
	        
	        // Counts only the rows written, so filtered-out logs leave no blank rows in the sheet.
	        int outputRow=0;
	        for (int r = 0; r < logList.size(); r++) {
	        	LogTuple logTuple = getLogTupleFromJSON(logList.getJSONObject(r));
	        	// Both bounds are inclusive epoch milliseconds, and a null searchedID disables the
	        	// ID filter.
	        	if (logTuple.time >= startDate && logTuple.time <= endDate &&
	            		(searchedID == null || searchedID.contains(logTuple.logID))) {
	            	sheet.addCell(new Label(0, outputRow+1, sdf.format(new Date(logTuple.time)), wcfr));
	            	sheet.addCell(new Label(1, outputRow+1, logTuple.message, wcfr));
	            	sheet.addCell(new Label(2, outputRow+1, logTuple.type, wcfr));
	            	sheet.addCell(new Label(3, outputRow+1, logTuple.deviceName , wcfr)); 
	            	sheet.addCell(new Label(4, outputRow+1, logTuple.macAddress, wcfr)); 
	            	sheet.addCell(new Label(5, outputRow+1, logTuple.ipAddress, wcfr)); 
	            	outputRow++;
	            }
	        }
	         
			book.write() ;
	        book.close() ;
	
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns null, meaning no ID filter, for "nosearch" in any case or an empty string; otherwise
	 * "3,7" becomes [3, 7], and a non-numeric entry throws NumberFormatException.
	 */
	private List<Long> getSearchedID(String searchIDList){
        List<Long> searchedID;
        
        if(searchIDList.equalsIgnoreCase("nosearch") || searchIDList.equalsIgnoreCase("") || searchIDList.isEmpty()){
        	return null;
        }else{
        	String[] idListArray = searchIDList.split(",");
			searchedID = new ArrayList<Long>();
			for(int i=0;i<idListArray.length;i++){
				searchedID.add(Long.parseLong(idListArray[i]));
			}
        }
        return searchedID;
	}
	
	/**
	 * Matched without regard to case: ALL takes the unlimited list, and each other type asks the
	 * DAO for that event type only.
	 */
	private JSONArray getLogList(String logType) throws Exception{
		JSONArray logList =null;
		
		if(logType.equalsIgnoreCase(LogEventType.ALL.name())){
			logList = getLogListWithoutLimit();
		}else if(logType.equalsIgnoreCase(LogEventType.LOG.name())){
			logList = JSONArray.fromObject(logDAO.getLogList(LogEventType.LOG));
		}else if(logType.equalsIgnoreCase(LogEventType.EVENT.name())){
			logList = JSONArray.fromObject(logDAO.getLogList(LogEventType.EVENT));	
		}else if(logType.equalsIgnoreCase(LogEventType.ERROR.name())){
			logList = JSONArray.fromObject(logDAO.getLogList(LogEventType.ERROR));
		}else if(logType.equalsIgnoreCase(LogEventType.DEBUG.name())){
			logList = JSONArray.fromObject(logDAO.getLogList(LogEventType.DEBUG));
		}
		
		return logList;
	}
	
	
	/**
	 * Text wraps, so long messages grow in height within column 1 instead of overflowing into the
	 * next cells.
	 */
	private WritableCellFormat getCellFormat() throws WriteException{
		WritableFont wfr=new WritableFont(WritableFont.ARIAL,10,WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.BLACK);
        WritableCellFormat wcfr=new WritableCellFormat(wfr);
        wcfr.setWrap(true);
        return wcfr;
        
	}

	/**
	 * The widths, given in characters, follow the column order of LogTuple.headers, which is also
	 * the column order that downloadLog writes.
	 */
	private void setSheetStyle(WritableSheet sheet) throws WriteException, RowsExceededException{
		
        sheet.setColumnView(0, 35);
        sheet.setColumnView(1, 100);
        sheet.setColumnView(2, 10);
        sheet.setColumnView(3, 35);
        sheet.setColumnView(4, 30);
        sheet.setColumnView(5, 30);

        
        WritableFont wf=new WritableFont(WritableFont.ARIAL,12,WritableFont.BOLD,false,UnderlineStyle.NO_UNDERLINE, Colour.BLACK);
        WritableCellFormat wcf=new WritableCellFormat(wf);
        wcf.setBackground(Colour.ICE_BLUE);
        wcf.setAlignment(Alignment.CENTRE);
        
     
 
        for (int c = 0; c < LogTuple.headers.length; c++) {
        	Label rlabel = new Label(c, 0, LogTuple.headers[c], wcf);
        	sheet.addCell(rlabel);
        }
        
        
   
	}
	

	
	/**
	 * Keys follow the Log properties as serialised by json-lib. The device fields stay null when
	 * deviceString is empty, and ipAddress is read only when deviceName is present.
	 */
	private LogTuple getLogTupleFromJSON(JSONObject jso){
		LogTuple logTuple = new LogTuple();
		logTuple.logID = jso.getLong("logID");
		logTuple.time = jso.getJSONObject("createDate").getLong("time");
		logTuple.message = jso.getString("logString");
		logTuple.type = jso.getString("eventType");
		
 		String deviceString = jso.getString("deviceString");
 		if(deviceString.length()>0){
 			JSONObject deviceInfo = JSONObject.fromObject(deviceString).getJSONObject("device");
			if (deviceInfo.containsKey("deviceName")) {
				logTuple.deviceName = deviceInfo.getString("deviceName");
				logTuple.ipAddress = deviceInfo.getString("ipAddress");
			}
			if (deviceInfo.containsKey("macAddress")) {
				logTuple.macAddress = deviceInfo.getString("macAddress");
			}
 		}
		return logTuple;
	}
}
