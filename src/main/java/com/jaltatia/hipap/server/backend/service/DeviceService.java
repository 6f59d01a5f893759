/*
 * Handles the device requests of one web call: adding, deleting and editing devices, connecting
 * and disconnecting them, and reading or changing their wireless settings. Each public method
 * reads its inputs from the request JSON held in the inherited jso field, validates them, and
 * applies the change through DeviceDAO, the DeviceMonitor cache and GroupDAO, then wraps the
 * answer with fillResult. Connection work is handed to ManageDeviceHandler tasks that run on
 * ManageDeviceThreadPool. Those tasks are tracked in the static runningTaskMap under the key
 * "CONNECTION-" plus the device ID, and connectDevice and disconnectDevice poll their connectState
 * until it settles or a poll limit runs out. The static maps are shared by every instance, while
 * the DAO, entity and log service belong to a single instance.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.backend.webhandler.Term;
import com.jaltatia.hipap.server.backend.webhandler.Validator;
import com.jaltatia.hipap.server.backend.workthread.ManageDeviceThreadPool;
import com.jaltatia.hipap.server.db.DAO.DeviceDAO;
import com.jaltatia.hipap.server.db.DAO.GroupDAO;
import com.jaltatia.hipap.server.db.model.ConnectState;
import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.DeviceGroup;
import com.jaltatia.hipap.server.db.model.DeviceState;
import com.jaltatia.hipap.server.db.model.DeviceWirelessInfo;
import com.jaltatia.hipap.server.db.model.DeviceWirelessTbl;
import com.jaltatia.hipap.server.db.model.GroupType;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;
import com.jaltatia.hipap.server.exception.LogicException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceService extends AbstractService
{
	Logger logger = LoggerFactory.getLogger(DeviceService.class);
	
	/**
	 * Counts polls in connectDevice, not seconds; the total wait is this count times
	 * CONNECT_SLEEP_INTERVAL, 10 × 500 ms.
	 */
	private final int CONNECT_TIMEOUT = 10; 				// 5s		
	private final int CONNECT_SLEEP_INTERVAL = 500;		// Check connection state every 500ms 		
	/**
	 * Also a poll count, used by disconnectDevice; 12 checks with 200 ms sleeps between them.
	 */
	private final int DISCONNECT_TIMEOUT = 12; 				// 2.4s		
	private final int DISCONNECT_SLEEP_INTERVAL = 200;		// Check connection state every 200ms 		
	/**
	 * Sentinel that getDeviceListRaw puts in both coordinates when a device has no usable
	 * position.
	 */
	public static final String INVALID_POSITION = "255";
	
	/**
	 * Holds a fresh entity in addDevice, while editDevice replaces it with the cached object from
	 * DeviceMonitor.
	 */
	private Device device;
	private DeviceDAO deviceDAO;
	private LogService log;
	
	/**
	 * Keyed by the numeric device ID, whereas the table map below is keyed by the ID as a string;
	 * getDeviceWirelessCfg needs an entry in both.
	 */
	public static HashMap<Long,	DeviceWirelessInfo> monitorDeviceWirelessConfigMap = new HashMap<Long, DeviceWirelessInfo>();
	public static HashMap<String, List<DeviceWirelessTbl>> monitorDeviceWirelessTblMap = new HashMap<String, List<DeviceWirelessTbl>>();	
	private EntityManager em;
	
	/**
	 * Task runningTaskMap 
	 */
	public static HashMap<String, AbstractTaskService> runningTaskMap = new HashMap<String, AbstractTaskService>();
	
	/**
	 * Leaves em, deviceDAO, device and log unset, so the request methods below need the
	 * two-argument constructor.
	 */
	public DeviceService()
	{
	}
	
	/**
	 * Constructor right after receiving a web request
	 * @param jso: JSONObject of inputs
	 * @param em
	 */
	public DeviceService(JSONObject jso, EntityManager em)
	{
		// Several methods replace jso with its DATA member, so an instance is meant to serve one
		// request method.
		super(jso);
		this.em = em;
		// The DAO is bound to the caller's EntityManager; closeDAO releases it when the request is
		// done.
		deviceDAO = new DeviceDAO(em);
		device = new Device();
		log = new LogService();
	}
	
	/**
	 * Add one device to the database
	 * @return JSONObject including all devices inside the database
	 * @throws InvalidInputException
	 * @throws DatabaseException
	 */	
	@SuppressWarnings("unchecked")
	public JSONObject addDevice() throws InvalidInputException, DatabaseException, Exception
	{
		String ipAddress = null, description = null,
				sshUsername = null, sshPassword = null;
		int sshPort = 0;
		Double longitude = null, latitude = null;
		boolean withPosition = false, withCredential = false; 
		try
		{
			// From here on jso refers to the inner DATA object rather than the whole request.
			jso = jso.getJSONObject(Term.DATA.name());
			ipAddress = jso.getString("ipAddress");
			description = jso.getString("description");
			// check longitude & latitude
			if ( jso.containsKey("longitude") && jso.containsKey("latitude"))
			{
				// Position is used only when both keys are present; a single coordinate is
				// ignored.
				withPosition = true;
				longitude = jso.getDouble("longitude");
				latitude = jso.getDouble("latitude");
			}
			// check SSH username & password & port
			if ( jso.containsKey("sshUsername") && jso.containsKey("sshPassword") )
			{
				// Credentials need both username and password keys; sshPort is then mandatory, and
				// a missing port makes getInt throw, which ends as InvalidInputException.
				withCredential = true;
				sshUsername = jso.getString("sshUsername");
				sshPassword = jso.getString("sshPassword");
				sshPort = jso.getInt("sshPort");
			}

			boolean IPValid = Validator.validateIP(ipAddress);
			// Groups that were not supplied count as valid, so only the fields actually given are
			// checked.
			boolean portValid = withCredential ? Validator.validatePort(sshPort) : true;
			boolean sshUsernameValid = withCredential ? Validator.validateSshUsername(sshUsername) : true;
			boolean longitudeValid = withPosition ? Validator.validateLongitude(longitude) : true;
			boolean latitudeValid = withPosition ? Validator.validateLatitude(latitude) : true;
			
			if (!(IPValid && portValid && sshUsernameValid && longitudeValid && latitudeValid))
			{
				// A bare exception just to reach the catch below, so every input problem surfaces
				// as InvalidInputException.
				throw new Exception();
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
	        throw new InvalidInputException();	        
		}
		try
		{
			device.setIpAddress(ipAddress);
			device.setDescription(description);
			if ( withCredential ) {
				device.setSshUsername(sshUsername);
				device.setSshPassword(sshPassword);
				device.setSshPort(sshPort);
			}
			if ( withPosition ) {
				// Coordinates are stored as strings from Double.toString, e.g. 12.5 becomes
				// "12.5".
				device.setLongitude(longitude.toString());
				device.setLatitude(latitude.toString());
			}
			// New devices always start as UNMANAGED, whatever the request contains.
			device.setDeviceState(DeviceState.UNMANAGED);
			Date d = new Date();
			device.setCreateDate(new Date(d.getTime()));
			// The deprecated Date constructor with all-zero fields gives a fixed old timestamp
			// rather than the current time.
			d = new Date(0,0,0,0,0);
			device.setLastConnectTime(new Date(d.getTime()));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			String msg = RL.get("DEVICE_HANDLER.ERROR.ADD_DEVICE_INFO_INVALID");
			logger.error(msg);
			log.error(msg);
			throw new Exception("DEVICE_HANDLER.ADD_DEVICE_INFO_INVALID");
		}
		try
		{
			deviceDAO.add(device);
			
			// The returned list comes straight from the DAO, so unlike getDeviceList it skips the
			// position normalization in getDeviceListRaw.
			List<Device> deviceList = deviceDAO.getDeviceList();
			// The device ID is read after deviceDAO.add, once the stored entity has one.
			String msg = RL.get("DEVICE_HANDLER.DEVICE_ADD_LOG1") + this.device.getDeviceID() + RL.get("DEVICE_HANDLER.DEVICE_ADD_LOG2") + this.device.getDeviceName();
			logger.info(msg);
			log.event(msg, device);
            return fillResult(JSONArray.fromObject(deviceList));			
		}
		catch(Exception e) // DeviceDAO failed
		{
			e.printStackTrace();
			String msg = RL.get("DEVICE_HANDLER.DEVICE_DAO_ERR");
			logger.error(msg);
			log.error(msg);
	        throw new DatabaseException("DEVICE_HANDLER.DEVICE_DAO_ERR");
		}
	}
	
	/**
	 * Delete devices from the database
	 * @return JSONObject including all devices inside the database
	 * @throws InvalidInputException
	 * @throws DatabaseException
	 */
	@SuppressWarnings("unchecked")
	public JSONObject deleteDevice() throws InvalidInputException, DatabaseException, Exception
	{
		ArrayList<Long> deviceIDList = new ArrayList<Long>();
		int size = 0;
		try
		{
			// Any parse failure, including a missing DATA or deviceIDList, is reported as
			// InvalidInputException.
			deviceIDList = this.getDeviceIDList();
			size = deviceIDList.size();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new InvalidInputException();
		}
		
		GroupDAO groupDAO = new GroupDAO(em);
		try
		{
			for(int i = 0; i < deviceIDList.size(); i++)
			{
				// IDs that match no row are skipped without error.
				Device d = deviceDAO.find(Device.class, deviceIDList.get(i));	
				if ( d != null ) {
					// When delete device, shutdown connections first
					ManageDeviceHandler mdh = (ManageDeviceHandler)runningTaskMap.get("CONNECTION-"+d.getDeviceID());
					if ( null != mdh ) {
						// A running connection handler is told to disconnect before its device row
						// disappears.
						mdh.disconnect();
					}

	        		// The log line is built before the delete, while the device name can still be
	        		// read.
	        		String msg = RL.get("DEVICE_HANDLER.DEVICE_DELETE_LOG1") + deviceIDList.get(i) + RL.get("DEVICE_HANDLER.DEVICE_DELETE_LOG2") + d.getDeviceName();
	        		logger.info(msg);
	        	    log.info(msg,d);
	        	    deviceDAO.deleteDevice(deviceIDList.get(i));
	        	    // Manual groups also store device IDs in their JSON, so they are scrubbed
	        	    // here.
	        	    deleteDeviceFromAllGroups(groupDAO, deviceIDList.get(i)); // delete device from groups
	        	    // The cached copy is removed as well, so later reads from DeviceMonitor no
	        	    // longer return the device.
	        	    DeviceMonitor.INSTANCE.delete(deviceIDList.get(i));
				}
			}	
		}
		catch( Exception e )
		{
			// A failure stops the loop; devices deleted earlier in this call stay deleted.
			String msg = RL.get("DEVICE_HANDLER.ERROR.DELETE_DB_ERROR");
			logger.error(msg);
			log.error(msg);
			throw new DatabaseException("DEVICE_HANDLER.DELETE_DB_ERROR");
		}
		// size counts the IDs in the request, including any that were skipped because they were
		// not found.
		String msg = size + RL.get("DEVICE_HANDLER.DEVICE_DELETE_SUCC");
		logger.info(msg);
		log.event(msg);
		return fillResult(getDeviceListRaw());
	}

	/**
	 * Edit device info by the user
	 * @return JSONObject including all devices
	 * @throws InvalidInputException
	 */
	@SuppressWarnings("unchecked")
	public JSONObject editDevice() throws InvalidInputException, Exception
	{
		Long deviceID;
		String description = null, ipAddress = null, sshUsername = null, sshPassword = null;
		int sshPort = 0;
		Double longitude = null, latitude = null;
		boolean withPosition = false, withCredential = false;
		try
		{
			jso = jso.getJSONObject(Term.DATA.name());
			deviceID = jso.getLong("deviceID");
			description = jso.getString("description");
			ipAddress = jso.getString("ipAddress");
			// check longitude & latitude
			if ( jso.containsKey("longitude") && jso.containsKey("latitude"))
			{
				withPosition = true;
				longitude = jso.getDouble("longitude");
				latitude = jso.getDouble("latitude");
			}
			// check SSH username & password & port
			if ( jso.containsKey("sshUsername") && jso.containsKey("sshPassword") )
			{
				withCredential = true;
				sshUsername = jso.getString("sshUsername");
				sshPassword = jso.getString("sshPassword");
				sshPort = jso.getInt("sshPort");
			}
			
			boolean IPValid = Validator.validateIP(ipAddress);
			boolean portValid = withCredential ? Validator.validatePort(sshPort) : true;
			boolean sshUsernameValid = withCredential ? Validator.validateSshUsername(sshUsername) : true;
			boolean longitudeValid = withPosition ? Validator.validateLongitude(longitude) : true;
			boolean latitudeValid = withPosition ? Validator.validateLatitude(latitude) : true;
			
			if (!(IPValid && portValid && sshUsernameValid && longitudeValid && latitudeValid))
			{
				throw new Exception();
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new InvalidInputException();
		}
		
		try {
			/* edit deviceIP and deviceDescription		*/
			device = DeviceMonitor.INSTANCE.get(deviceID);
			if ( null == device ) {
				throw new Exception("Device not found");
			}
			device.setDeviceID(deviceID);
			device.setDescription(description);
			device.setIpAddress(ipAddress);
			// Up to three separate DAO writes follow; if a later one fails, the earlier ones
			// remain applied.
			deviceDAO.editDeviceIPDescription(device);
			
			if ( withPosition ) {
				/*  edit device longitude and latitude		*/
				device.setLongitude(longitude.toString());
				device.setLatitude(latitude.toString());	
				deviceDAO.editDeviceLocation(device);
			}
			
			if (withCredential) {
				/*  edit device SSH username, SSH password and SSH port		*/
				device.setSshUsername(sshUsername);
				device.setSshPassword(sshPassword);
				device.setSshPort(sshPort);
				deviceDAO.editDeviceCredential(device);
			}
		
			String msg = RL.get("DEVICE_HANDLER.DEVICE_EDIT_LOG1") + device.getDeviceID() + RL.get("DEVICE_HANDLER.DEVICE_EDIT_LOG2") + device.getDeviceName();
			logger.info(msg);
			log.event(msg,device);
			return fillResult(getDeviceListRaw());
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
			String msg = RL.get("DEVICE_HANDLER.DEVICE_DAO_ERR");
			log.error(msg);
			throw new Exception(msg);
		}		
	}

	/**
	 * Edit device location with the given device ID list
	 * @return JSONObject with the completion message
	 * @throws InvalidInputException
	 * @throws DatabaseException 
	 */
	@SuppressWarnings("unchecked")
	public JSONObject editDeviceLocation() throws InvalidInputException, DatabaseException
	{
		List<Long> deviceIDList = new ArrayList<Long>();
		Double longitude, latitude;
 		try 
		{
			// This must run before jso is replaced below, because getDeviceIDList reads the DATA
			// key from the current jso.
			deviceIDList = this.getDeviceIDList();
			jso = jso.getJSONObject(Term.DATA.name());	
			longitude = jso.getDouble("longitude");
			latitude = jso.getDouble("latitude");

			// check input
			if ( !Validator.validateLongitude(longitude) || !Validator.validateLatitude(latitude) ) {
				throw new Exception();
			}
		} 
 		catch (Exception e) 
 		{
			e.printStackTrace();
			throw new InvalidInputException();
		}
 		
 		try {
 	 		for ( Long deviceID : deviceIDList ) {
 	 			// Each cached device is changed and written one at a time.
 	 			Device device = DeviceMonitor.INSTANCE.get(deviceID) ;
 				device.setLongitude(longitude.toString());
 				device.setLatitude(latitude.toString());
 				deviceDAO.editDeviceLocation(device);
 	 		}
 		}
 		catch (Exception e)
 		{
 			// Devices handled before a failure keep the new location.
 			throw new DatabaseException("DEVICE_HANDLER.EDIT_DEVICE_LOCATION_ERROR");
 		}
 		return fillResult("DEVICE_HANDLER.EDIT_DEVICE_LOCATION_COMPLETED");
	}
	
	/**
	 * Edit device login info with given inputs
	 * @return JSONObject with the number of edited devices
	 * @throws InvalidInputException
	 */
	@SuppressWarnings("unchecked")
	public JSONObject editDeviceLoginInfo() throws InvalidInputException, Exception
	{
		ArrayList<Long> deviceIDList = new ArrayList<Long>();
		int size = 0;
		String sshUsername, sshPassword;
		int sshPort;
		try
		{
			// Called before jso is reassigned, for the same reason as in editDeviceLocation.
			deviceIDList = this.getDeviceIDList();
			jso = jso.getJSONObject(Term.DATA.name());
			size = deviceIDList.size();
			sshUsername = jso.getString("sshUsername");
			sshPassword = jso.getString("sshPassword");
			sshPort = jso.getInt("sshPort");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new InvalidInputException();
		}
		
		try
		{
			for(int i = 0; i < size; i++)
			{
				Device d = DeviceMonitor.INSTANCE.get(deviceIDList.get(i)) ;
				// IDs not present in DeviceMonitor are skipped.
				if ( d != null ) {
					d.setSshUsername(sshUsername);
					d.setSshPassword(sshPassword);
					d.setSshPort(sshPort);
					deviceDAO.editDeviceCredential(d);
				}
			}	
			// The count is of requested IDs, e.g. three IDs with one unknown still reports 3.
			String msg = size + " " + RL.get("DEVICE_HANDLER.DEVICE_EDIT_SUCC");
			logger.info(msg);
			log.event(msg);
			return fillResult(msg);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			String msg = RL.get("DEVICE_HANDLER.ERROR.EDIT_DB_ERROR");
			log.error(msg);
			throw new Exception("DEVICE_HANDLER.ERROR.EDIT_DB_ERROR");
		} 
	}	

	/**
	 * Edit device wireless configuration
	 * @return JSONObject with the completion message
	 * @throws InvalidInputException
	 */
	public JSONObject editDeviceWirelessCfg() throws InvalidInputException, Exception 
	{
		// Runs outside the try below, so its LogicException or a NumberFormatException reaches the
		// caller unchanged.
		checkFirmwareVersion();
		DeviceDetailHandler ddh = new DeviceDetailHandler(jso);	
		// Holding ddh's monitor is required for ddh.wait() below.
		synchronized(ddh)
		{
			try {
				// A false return means the change could not be started, so the method fails
				// without waiting.
				if( ddh.setDeviceDetail() != true)
					throw new LogicException("DEVICE_HANDLER.DEVICE_NOT_CONNECTED");
				{	
					// Releases ddh's monitor and blocks until another thread calls notify on ddh;
					// getHandlerResult then says whether the change worked.
					ddh.wait();
					if(ddh.getHandlerResult() != true)
					{
			    		throw new LogicException("DEVICE_HANDLER.EDIT_WIRELESS_ERROR");
					}
				}
				// The inherited result object gets the OK response before fillResult builds the
				// reply.
				result.put(Term.RESPONSE, Term.OK);
				return fillResult("DEVICE_HANDLER.EDIT_WIRELESS_COMPLETED");	
			}
			catch (LogicException le){
				throw le;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new Exception("DEVICE_HANDLER.UNKNOWN_ERROR");
			}
		}	
	}

	/**
	 * Check firmware version
	 * @throws LogicException
	 */
	private void checkFirmwareVersion() throws LogicException
	{
		// Reads deviceID from the DATA member of jso, so jso must still be the whole request at
		// this point.
		Long deviceID = jso.getJSONObject(Term.DATA.name()).getLong("deviceID");
		String tmpVersion = DeviceMonitor.INSTANCE.get(deviceID).getTmpVersion();
		// tmpVersion must be a decimal integer; e.g. "1" is rejected below and "2" passes.
		int firmwareVersion = Integer.parseInt(tmpVersion);
		if(firmwareVersion<2)
		{
			throw new LogicException("DEVICE_HANDLER.FIRMWARE_NOT_SUPPORTED");
		}
	}

	/**
	 * Get wireless configuration of a given device
	 * @param deviceID
	 * @return wireless configuration
	 */
	private JSONObject getWirelessCfg(Long deviceID) 
	{
		// Converts the cached config into a new JSONObject, so the edit below does not touch the
		// cached object.
		JSONObject wirelessConfig = JSONObject.fromObject(monitorDeviceWirelessConfigMap.get(deviceID));
		int distance = wirelessConfig.getInt("distance");
		// The stored integer is divided by 1000.0, e.g. 1500 becomes 1.5.
		double realDistance = distance/1000.0;
		wirelessConfig.put("distance", realDistance);
		return wirelessConfig;
	}
	
	public JSONObject getDeviceWirelessCfg() throws InvalidInputException, Exception
	{
		Long deviceID;
		try
		{
			jso = jso.getJSONObject(Term.DATA.name());
			deviceID = jso.getLong("deviceID");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new InvalidInputException();
		}		
		
		try
		{			   		
			// Both the table and the config must have been collected for this device, otherwise
			// the request fails as not found.
			if(monitorDeviceWirelessTblMap.get(deviceID.toString())==null||monitorDeviceWirelessConfigMap.get(deviceID)==null)
			{
				throw new LogicException("DEVICE_HANDLER.WIRELESS_INFO_NOT_FOUND");
			}
			else
			{
				Device d = DeviceMonitor.INSTANCE.get(deviceID);
				if(d==null)
					throw new LogicException("DEVICE_HANDLER.DEVICE_NOT_FOUND");
				
				JSONObject data = new JSONObject();
				// Combines cached device fields with the two monitor maps into a single reply
				// object.
				data.put("deviceName", d.getOriginalDeviceName());
				data.put("wirelessMode", d.getWirelessMode());
				data.put("wirelessTbl", monitorDeviceWirelessTblMap.get(deviceID.toString()));
				data.put("wirelessCfg", getWirelessCfg(deviceID));
				return fillResult(data);	
			}
		}
		catch(LogicException le)
		{
			throw le;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception("DEVICE_HANDLER.UNKNOWN_ERROR");
		}
	}	

	public JSONArray getDeviceListRaw() throws Exception
	{
		try{
			// Reads from the DeviceMonitor cache, not the database.
			List<Device> deviceList = DeviceMonitor.INSTANCE.getDeviceList();
			JSONArray deviceListJsa = JSONArray.fromObject(deviceList);
			for(int i = 0; i < deviceListJsa.size(); i++) {
				JSONObject device = deviceListJsa.getJSONObject(i);
				String longitude = device.getString("longitude");
				String latitude = device.getString("latitude");
				// An empty coordinate clears both, e.g. longitude "" with latitude "3.2" gives 255
				// for both.
				if (longitude.isEmpty() || latitude.isEmpty()){
					longitude = INVALID_POSITION;
					latitude = INVALID_POSITION;
				}
				// Only both being "0" counts as unset; "0" with "5" is kept as a real position.
				if (longitude.equals("0") && latitude.equals("0")){
					longitude = INVALID_POSITION;
					latitude = INVALID_POSITION;
				}
				// Coordinates leave as numbers, not strings, so a stored value that is not numeric
				// makes this method fail.
				device.put("longitude", Double.parseDouble(longitude));
				device.put("latitude", Double.parseDouble(latitude));
			}
			return deviceListJsa;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new Exception(RL.get("DEVICE_HANDLER.DEVICE_DAO_ERR"));
		}			
	}	
	/**
	 * Get all devices in the database
	 * @return JSONObject of devices
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getDeviceList() throws Exception{
		return fillResult(getDeviceListRaw());
	}

	
	/**
	 * Only MANUAL groups whose JSON text starts with "{" are examined; other group types keep
	 * their contents.
	 */
	public void deleteDeviceFromAllGroups(GroupDAO groupDAO, Long deviceID) throws Exception
	{
		List<DeviceGroup> groupList = groupDAO.getGroupList();
		for ( DeviceGroup group : groupList )
		{
			if ( group.getGroupType() == GroupType.MANUAL )
			{
				if (group.getJsonString().startsWith("{")) {
					JSONObject groupJson = JSONObject.fromObject(group.getJsonString());
					// Groups that do not list the device are left unwritten.
					if ( groupJson.getJSONArray("deviceIDList").contains(deviceID) )
					{
						JSONArray newArray = new JSONArray();
						for ( int i = 0; i < groupJson.getJSONArray("deviceIDList").size(); i++) {
							// Entries are cast to Integer and compared by int value with the Long
							// ID.
							if ( ((Integer) groupJson.getJSONArray("deviceIDList").get(i)).intValue() != deviceID.intValue() ) {
								newArray.add(groupJson.getJSONArray("deviceIDList").get(i));
							}
						}
						JSONObject newObject = new JSONObject();
						newObject.put("deviceIDList", newArray);
						// The rewritten JSON holds only the deviceIDList key.
						group.setJsonString(newObject.toString());
						groupDAO.merge(group);
					}
				}
			}
		}
	}
	
	public void deleteDeviceFromGroup(Long groupID, JSONArray deviceIDList)
	{
		GroupDAO groupDAO = new GroupDAO(em);
		try
		{
			DeviceGroup group = groupDAO.find(DeviceGroup.class, groupID);
			// LinkedHashSet keeps the group's ID order while dropping duplicates.
			Set<Long> groupDeviceArray = new LinkedHashSet<Long>();
			// An unknown group ID is ignored; the finally block still closes the DAO.
			if ( null == group ) {
				return;
			}
			if ( group.getGroupType() == GroupType.MANUAL )
			{
				if (group.getJsonString().startsWith("{")) {
					JSONObject groupJson = JSONObject.fromObject(group.getJsonString());
					groupDeviceArray.addAll(groupJson.getJSONArray("deviceIDList"));
					// Removes every group entry equal to an element of the given list.
					groupDeviceArray.removeAll(deviceIDList);
					JSONObject newObject = new JSONObject();
					newObject.put("deviceIDList", groupDeviceArray.toArray());
					group.setJsonString(newObject.toString());
					groupDAO.merge(group);
				}
			}
			JSONObject result = new JSONObject();
			List<DeviceGroup> groupList = groupDAO.getGroupList();
			if ( null != groupList && groupList.size() > 0 ) {
				result.put("code", 37);
				result.put("result", 0);
				result.put("groupList", JSONArray.fromObject(groupList));					
			}
		
		} catch (Exception e) {
			// Errors are printed and swallowed, so callers get no signal of failure.
			e.printStackTrace();
		} finally {
			// Closes this method's own GroupDAO on every path, including the early return.
			groupDAO.close();
		}
	
	}

	public JSONObject connectDevice() throws InvalidInputException, DatabaseException, Exception
	{
		ArrayList<Long> deviceIDList = new ArrayList<Long>();
		try
		{
			deviceIDList = this.getDeviceIDList();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new InvalidInputException();
		}		
	
		try {
			// One slot per requested ID, in the same order, so the poll loop covers every device.
			ManageDeviceHandler[] mdhs = new ManageDeviceHandler[deviceIDList.size()];
			for (int i = 0; i < deviceIDList.size(); i++) {
				Long deviceID = deviceIDList.get(i);

				/* When the connection is not set up, we initiate connection and put the thread into the work pool. */
				if ( runningTaskMap.get("CONNECTION-"+deviceID) == null ) {
					// A new handler is created only when no connection task is registered for the
					// device.
					mdhs[i] = new ManageDeviceHandler(jso, deviceID);
					if ( mdhs[i].getInitSuccess() ) {
						ManageDeviceThreadPool.getInstance().execute(mdhs[i]);
						// Only handlers that started are registered, so a failed device gets a new
						// handler on the next call.
						runningTaskMap.put("CONNECTION-"+deviceID, mdhs[i]);
					} else {
						// A handler that failed to initialise is marked ERROR, so the poll below
						// does not wait on it and the ERROR check rejects the request.
						mdhs[i].connectState = ConnectState.ERROR;
					}
				}
				/* When the connection has been set up, we just put state into CONNECTED */
				else {
					mdhs[i] = (ManageDeviceHandler) runningTaskMap.get("CONNECTION-"+deviceID);
					// An existing connection is reported as connected without being contacted.
					mdhs[i].connectState = ConnectState.CONNECTED;
				}
			}

			// Check the state of the connections every constant time until timeout
			int count = 0;
			// Polls until no handler is CONNECTING; e.g. if all settle after three sleeps, count
			// is 3 and the loop breaks; after ten sleeps the loop ends with no final check and the
			// timeout below fires.
			while (count < CONNECT_TIMEOUT) {
				boolean finish = true;
				for (ManageDeviceHandler mdh: mdhs) {
					if( mdh.connectState == ConnectState.CONNECTING ) {
						finish = false;
						break;
					}
				}
				if ( !finish ) {
					count++;
					try {
						Thread.sleep(CONNECT_SLEEP_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				} else {
					result.put(Term.REQUEST, Term.CONNECT_DEVICE);
					result.put(Term.RESPONSE, Term.OK);
					break;
				}
			}
			
			// throws timeout exception
			if ( count >= CONNECT_TIMEOUT ) {
				// count reaches CONNECT_TIMEOUT only when every poll found a handler still
				// CONNECTING.
				throw new Exception("DEVICE_HANDLER.CONNECTION_TIMEOUT");
			}
			// A device whose handler failed (unknown ID, no credentials, refused login) is not connected.
			for (ManageDeviceHandler mdh: mdhs) {
				// Any handler left in ERROR makes the whole request fail, even if the others
				// connected.
				if( mdh.connectState == ConnectState.ERROR ) {
					throw new LogicException("DEVICE_HANDLER.DEVICE_NOT_CONNECTED");
				}
			}
			return fillResult("DEVICE_HANDLER.DEVICE_CONNECTED");
		}
		catch(LogicException le){
			throw le;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception("DEVICE_HANDLER.INFO.UNKOWN_ERROR");
		}
	}
	
	public JSONObject disconnectDevice() throws InvalidInputException, DatabaseException, Exception
	{
		ArrayList<Long> deviceIDList = new ArrayList<Long>();
		try
		{
			deviceIDList = this.getDeviceIDList();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new InvalidInputException();
		}		
	
		try {
			// Only handlers found in the map are polled; devices without one are handled at once.
			List<ManageDeviceHandler> existingHandlers = new ArrayList<ManageDeviceHandler>(); 
			for (int i = 0; i < deviceIDList.size(); i++) {
				Long deviceID = deviceIDList.get(i);
				ManageDeviceHandler mdh = (ManageDeviceHandler)runningTaskMap.get("CONNECTION-"+deviceID);
				if ( null == mdh ) {
					// With no running task, the device state is simply set back to UNMANAGED in
					// the cache.
					setDeviceToUnmanaged(deviceID);
				}
				else {	
					existingHandlers.add(mdh);
				
					// The state is set before disconnect() so the poll below waits until the
					// handler moves it away from DISCONNECTING.
					mdh.connectState = ConnectState.DISCONNECTING;
					// The task is then dropped from runningTaskMap, so a later connectDevice
					// creates a new handler.
					mdh.disconnect();
								
					/* Remove the thread from monitor queue. */
					runningTaskMap.remove("CONNECTION-"+deviceID);
				}
			}
			
			// Check timeout
			int count = 0;
			// count is raised before each check, giving up to 12 checks; with no existing handlers
			// the first check returns at once.
			while (count < DISCONNECT_TIMEOUT) {
				count++;

				boolean finish = true;
				for (ManageDeviceHandler mdh: existingHandlers) {
					if( mdh.connectState == ConnectState.DISCONNECTING ) {
						finish = false;
						break;
					}
				}
				if ( finish ) {
					return fillResult("DEVICE_HANDLER.DEVICE_DISCONNECTED");
				}

				// After the twelfth sleep the loop exits without checking again and the timeout is
				// thrown.
				Thread.sleep(DISCONNECT_SLEEP_INTERVAL);
			}

			// throws timeout exception
			throw new LogicException("DEVICE_HANDLER.DEVICE_DISCONNECTION_TIMEOUT");
		}	
		catch(LogicException le){
			throw le;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception("DEVICE_HANDLER.ERROR.UNKNOWN_ERROR");
		}
		
	}	
	
	/**
	 * Set device to Unmanaged for connection initialization failures
	 * @param device ID
	 */
	private void setDeviceToUnmanaged(long id) {
		// Changes the cached entity and writes it back through DeviceMonitor.
		Device device = DeviceMonitor.INSTANCE.get(id);
		device.setDeviceState(DeviceState.UNMANAGED);
		DeviceMonitor.INSTANCE.write(device);
	}
	
	/**
	 * Get a list of device IDs from inputs
	 * @return ArrayList<Long> of device IDs
	 */	
	private ArrayList<Long> getDeviceIDList()
	{	
		ArrayList<Long> deviceIDList = new ArrayList<Long>();
		// Reads the literal key "DATA" from the current jso, so it fails once jso has already been
		// replaced by its DATA member.
		JSONArray js_list = jso.getJSONObject("DATA").getJSONArray("deviceIDList");
		for(int i = 0; i < js_list.size(); i++)					
			deviceIDList.add(js_list.getLong(i));		
		return deviceIDList;
	}
	
	public void closeDAO()
	{
		// Closes the DAO created in the constructor; the instance's database methods need it open
		// until then.
		deviceDAO.close();
	}
}
