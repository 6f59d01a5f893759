/*
 * Lists firmware records and deletes, activates or deactivates batches of them by ID, with each
 * batch read from "DATA.firmwareIDList" in the request jso. Every batch skips IDs that
 * FirmwareInfoDAO.find does not resolve and logs each change to both the slf4j logger and
 * LogService. It then returns the reloaded list through fillResult. Deleting also removes the ID
 * from the stored JSON of every firmwareInfoTree group, using a GroupDAO built on the same
 * EntityManager. The returned list renames "firmwareInfoID" to "firmwareID".
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.db.DAO.FirmwareInfoDAO;
import com.jaltatia.hipap.server.db.DAO.GroupDAO;
import com.jaltatia.hipap.server.db.model.DeviceGroup;
import com.jaltatia.hipap.server.db.model.FirmwareInfo;
import com.jaltatia.hipap.server.db.model.GroupType;
import com.jaltatia.hipap.server.exception.DatabaseException;

import java.util.List;

import javax.persistence.EntityManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareInfoHandler extends AbstractService {

  Logger logger = LoggerFactory.getLogger(FirmwareInfoHandler.class);

  private FirmwareInfo firmwareInfo;

  private FirmwareInfoDAO firmwareInfoDAO;

  private LogService log;

  private EntityManager em;

  public FirmwareInfoHandler(JSONObject jso, EntityManager em) {
    super(jso);
    this.em = em;
    this.firmwareInfo = new FirmwareInfo();
    firmwareInfoDAO = new FirmwareInfoDAO(em);
    log = new LogService();
  }

  /**
   * Renames the key in each element, for example {"firmwareInfoID":5,...} becomes
   * {"firmwareID":5,...}. put runs before discard so the value is read while the old key still
   * exists.
   */
  private JSONArray getFirmwareInfoList() throws Exception {
    List<FirmwareInfo> firmwareInfoList = firmwareInfoDAO.getFirmwareInfoList();
    JSONArray jsa = JSONArray.fromObject(firmwareInfoList);
    for (int i = 0; i < jsa.size(); i++) {
      JSONObject jso = jsa.getJSONObject(i);
      jso.put("firmwareID", jso.getLong("firmwareInfoID"));
      jso.discard("firmwareInfoID");
    }
    return jsa;
  }

  public JSONObject getFirmwareInfoListJso() throws DatabaseException {
    try {
      return fillResult(getFirmwareInfoList());
    } catch (Exception e) {
      e.printStackTrace();
      throw new DatabaseException("FIRMWARE_INFO_HANDLER.FIRMWARE_DAO_ERR");
    }
  }

  // 删除固件操作
  public JSONObject deleteFirmware() throws DatabaseException, Exception {
    JSONObject result = null;
    long firmwareInfoID;
    FirmwareInfo finfo;
    JSONArray firmwareID_list;
    int size = 0;
    // Replaces the inherited jso with its inner DATA object. After deleteFirmware, any method on
    // this instance that looks up "DATA" works on that inner object rather than on the full
    // request.
    jso = jso.getJSONObject("DATA");
    GroupDAO groupDAO = new GroupDAO(em);
    firmwareID_list = jso.getJSONArray("firmwareIDList");
    // A missing key makes getJSONArray throw before this test. An empty list throws a plain
    // Exception with the message key, outside the DatabaseException wrapping below.
    if (!firmwareID_list.isArray() || firmwareID_list.isEmpty()) {
      throw new Exception("FIRMWARE_INFO_HANDLER.ID_LIST_EMPTY");
    } else {
      try {
        size = firmwareID_list.size();
        for (int i = 0; i < size; i++) {
          firmwareInfoID = firmwareID_list.getLong(i);
          finfo = firmwareInfoDAO.find(FirmwareInfo.class, firmwareInfoID);
          if (finfo != null) {   //此固件存在
            String msg =
                RL.get("FIRMWARE_INFO_HANDLER.FIRMWARE_DELETE_LOG1") + firmwareInfoID
                + RL.get("FIRMWARE_INFO_HANDLER.FIRMWARE_DELETE_LOG2")
                + finfo.getFirmwareFileName();
            logger.info(msg);
            log.info(msg);
            // The record is deleted before its ID is stripped from groups, so if the group cleanup
            // throws, that record is already gone and the failure is reported as a
            // DatabaseException.
            firmwareInfoDAO.deleteFirmwareInfo(firmwareInfoID);
            deleteFirmwareInfoFromAllGroups(groupDAO, firmwareInfoID);
          }
        }
        result = fillResult(getFirmwareInfoList());
        // size counts every requested ID, including those skipped because no record was found. For
        // [4,9] with only 4 present, the logged count is still 2.
        log.event(size + RL.get("FIRMWARE_INFO_HANDLER.FIRMWARE_DELETE_SUCC"));
      } catch (Exception e) {
        e.printStackTrace();
        log.error(RL.get("FIRMWARE_INFO_HANDLER.ERROR.DELETE_DB_ERROR"));
        throw new DatabaseException("FIRMWARE_INFO_HANDLER.FIRMWARE_DAO_ERR");
      }
    }
    return result;
  }

  // 激活固件
  public JSONObject activateFirmwareInfoList() throws Exception {
    JSONArray firmwareInfoID_list;
    long firmwareInfoID;
    FirmwareInfo finfo;
    JSONObject result = null;
    int size = 0;
    firmwareInfoID_list = jso.getJSONObject("DATA").getJSONArray("firmwareIDList");
    if (!firmwareInfoID_list.isArray() || firmwareInfoID_list.isEmpty()) {
      throw new Exception("FIRMWARE_INFO_HANDLER.ID_LIST_EMPTY");
    } else {
      try {
        size = firmwareInfoID_list.size();
        for (int i = 0; i < size; i++) {
          firmwareInfoID = firmwareInfoID_list.getLong(i);
          finfo = firmwareInfoDAO.find(FirmwareInfo.class, firmwareInfoID);
          if (finfo != null) {
            // Re-reads element i, which is the same value already held in firmwareInfoID.
            firmwareInfoDAO.setFirmwareActivity(firmwareInfoID_list.getLong(i), true);
            String msg =
                RL.get("FIRMWARE_INFO_HANDLER.FIRMWARE_ACTIVE_LOG1") + firmwareInfoID_list.getLong(i)
                + RL.get("FIRMWARE_INFO_HANDLER.FIRMWARE_ACTIVE_LOG2")
                + finfo.getFirmwareFileName();
            log.info(msg);
            logger.info(msg);
          }
        }
        result = fillResult(getFirmwareInfoList());
        log.event(size + RL.get("FIRMWARE_INFO_HANDLER.FIRMWARE_ACTIVE_SUCC"));
      } catch (Exception e) {
        e.printStackTrace();
        log.error(RL.get("FIRMWARE_INFO_HANDLER.ERROR.ACTIVE_DB_ERROR"));
        throw new Exception("FIRMWARE_INFO_HANDLER.FIRMWARE_DAO_ERR");
      }
    }
    return result;
  }

  // 停用固件
  public JSONObject deactivateFirmwareInfoList()
      throws DatabaseException, Exception {
    JSONArray firmwareInfoID_list;
    long firmwareInfoID;
    FirmwareInfo finfo;
    JSONObject result = null;
    int size = 0;
    firmwareInfoID_list = jso.getJSONObject("DATA").getJSONArray("firmwareIDList");
    if (!firmwareInfoID_list.isArray() || firmwareInfoID_list.isEmpty()) {
      throw new Exception("FIRMWARE_INFO_HANDLER.ID_LIST_EMPTY");
    } else {
      try {
        size = firmwareInfoID_list.size();
        for (int i = 0; i < size; i++) {
          firmwareInfoID = firmwareInfoID_list.getLong(i);
          finfo = firmwareInfoDAO.find(FirmwareInfo.class, firmwareInfoID);
          if (finfo != null) {
            firmwareInfoDAO.setFirmwareActivity(firmwareInfoID_list.getLong(i), false);
            String msg =
                RL.get("FIRMWARE_INFO_HANDLER.FIRMWARE_DEACTIVE_LOG1") + firmwareInfoID_list.getLong(i)
                + RL.get("FIRMWARE_INFO_HANDLER.FIRMWARE_DEACTIVE_LOG2")
                + finfo.getFirmwareFileName();
            log.info(msg);
            logger.info(msg);
          }

        }
        result = fillResult(getFirmwareInfoList());
        log.event(size + RL.get("FIRMWARE_INFO_HANDLER.FIRMWARE_DEACTIVE_SUCC"));
      } catch (Exception e) {
        e.printStackTrace();
        log.error(RL.get("FIRMWARE_INFO_HANDLER.ERROR.DEACTIVE_DB_ERROR"));
        throw new DatabaseException("FIRMWARE_INFO_HANDLER.FIRMWARE_DAO_ERR");
      }
    }
    return result;
  }

  /**
   * Loads every group and rewrites only firmwareInfoTree groups whose stored string starts with
   * "{" and whose list contains the ID. Each rewrite stores a new object holding only
   * "firmwareIDList", so any other keys in the old JSON are dropped. The group is then merged
   * back.
   */
  private void deleteFirmwareInfoFromAllGroups(GroupDAO groupDAO, Long firmwareInfoID) 
      throws Exception {
    JSONObject groupJson;
    List<DeviceGroup> groupList = groupDAO.getGroupList();
    for (DeviceGroup group : groupList) {//遍历所有groups
      if (group.getGroupType() == GroupType.firmwareInfoTree
          && group.getJsonString().startsWith("{")) {//判断是不是属于更新组 
        groupJson = JSONObject.fromObject(group.getJsonString());
        if (groupJson.getJSONArray("firmwareIDList").contains(firmwareInfoID)) {
          //将删除的固件从更新组中移除
          JSONArray newArray = new JSONArray();
          for (int i = 0; i < groupJson.getJSONArray("firmwareIDList").size(); i++) {
            // Elements must be Integer for this cast, and they are compared by int value. For
            // example, a stored list [3,5,8] with ID 5 is rewritten as [3,8].
            if (((Integer) (groupJson.getJSONArray("firmwareIDList").get(i))).intValue() != firmwareInfoID
                .intValue()) {
              newArray.add(groupJson.getJSONArray("firmwareIDList").get(i));
            }
          }
          JSONObject newObject = new JSONObject();
          newObject.put("firmwareIDList", newArray);
          group.setJsonString(newObject.toString());
          groupDAO.merge(group);
        }
      }
    }
  }

  public void closeDAO() {
    firmwareInfoDAO.close();
  }
  
}
