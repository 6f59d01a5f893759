/*
 * Creates, edits and deletes device groups of three types (AUTO, MANUAL and firmwareInfoTree),
 * each keeping its members as a JSON string on DeviceGroup. Names are checked for uniqueness
 * through GroupDAO before any write: AUTO and MANUAL names are checked against each other, while
 * firmwareInfoTree names are checked only within their own type. Deleting a group first clears the
 * group from every rule that references it and deactivates that rule. Outcomes go to LogService,
 * and DAO failures become DatabaseException with a message from RL.get.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.db.DAO.GroupDAO;
import com.jaltatia.hipap.server.db.DAO.RuleDAO;
import com.jaltatia.hipap.server.db.model.DeviceGroup;
import com.jaltatia.hipap.server.db.model.GroupType;
import com.jaltatia.hipap.server.db.model.Rule;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.LogicException;

import java.util.List;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupService {
  Logger logger = LoggerFactory.getLogger(GroupService.class);


  private DeviceGroup group;

  private GroupDAO groupDAO;

  private LogService log;

  private JSONObject jso;

  private EntityManager em;

  public GroupService(JSONObject jso, EntityManager em) {
    this.group = new DeviceGroup();
    groupDAO = new GroupDAO(em);
    log = new LogService();
    this.jso = jso;
    this.em = em;

  }

  /**
   * Searches only AUTO groups for the name. A hit counts as a duplicate unless the requested type
   * is firmwareInfoTree. For example, with an existing AUTO group "lab", a "Manual" request for
   * "lab" is a duplicate and a "firmwareInfoTree" request is not.
   */
  private boolean groupNameIsDuplicated(String groupName, String type) {

    DeviceGroup dg = groupDAO.findByNameAndType(groupName, GroupType.AUTO);
    if (dg == null) {
      return false;
    }
    if (isDifferentGroupType(dg.getGroupType().name(), type)) {//type1和type2中 类型只可能有三种
      return false;
    }
    return true;
  }

  private boolean isDifferentGroupType(String type1, String type2) {
    // XOR: true only when exactly one of the two names equals "firmwareInfoTree", ignoring case.
    if (type1.equalsIgnoreCase("firmwareInfoTree") ^ type2.equalsIgnoreCase("firmwareInfoTree")) {
      return true;
    }
    return false;
  }

  /** 增加组
   * 
   * @param groupJson
   * @throws DatabaseException
   * @throws Exception
   */
  public void addGroup(JSONObject groupJson)
      throws DatabaseException, Exception {
    String name = groupJson.getString("name");
    String uuid = groupJson.getString("uuid");
    String type = groupJson.getString("type");

    if (groupNameIsDuplicated(name, type)) {
      throw new LogicException("TREE_HANDLER.DUPLICATED_GROUP_NAME");
    }


    DeviceGroup group = new DeviceGroup();
    group.setDeviceGroupName(name);
    group.setUuid(uuid);
    // Type names match case-insensitively. AUTO and MANUAL both test the name against both types,
    // so an existing MANUAL group "lab" blocks a new AUTO group "lab".
    if (type.equalsIgnoreCase("Auto")) {
      //grouptype type 字符串对象比较
      groupNewnameValidation(name, GroupType.AUTO);
      groupNewnameValidation(name, GroupType.MANUAL);
      group.setGroupType(GroupType.AUTO);
      group.setJsonString(groupJson.getJSONObject("expression").toString());//将JSONObject转换为字符串
    } else if (type.equalsIgnoreCase("Manual")) {
      groupNewnameValidation(name, GroupType.AUTO);
      groupNewnameValidation(name, GroupType.MANUAL);
      group.setGroupType(GroupType.MANUAL);
      JSONObject jsonString = new JSONObject();
      // Stored wrapped as {"deviceIDList":[...]} so the column always holds a JSON object.
      jsonString.put("deviceIDList",groupJson.getJSONArray("deviceIDList"));//在这里将deviceID转成字符串 存放到数据库中
      group.setJsonString(jsonString.toString());
    } else if(type.equalsIgnoreCase("firmwareInfoTree")){
      groupNewnameValidation(name, GroupType.firmwareInfoTree);
      group.setGroupType(GroupType.firmwareInfoTree);
      JSONObject jso = new JSONObject();
      jso.put("firmwareIDList",groupJson.getJSONArray("firmwareIDList"));
      group.setJsonString(jso.toString());
    }else {
      throw new Exception("No matching type");
    }
    // These locals shadow the fields but use the same EntityManager.
    GroupDAO groupDAO = new GroupDAO(em);
    LogService log = new LogService();
    try {
      groupDAO.add(group);
      String msg = RL.get("GROUP_HANDLER.GROUP_ADD_SUCC") + group.getDeviceGroupName();
      log.info(msg);
    } catch (Exception e) {
      e.printStackTrace();
      String msg = RL.get("GROUP_HANDLER.GROUP_DAO_ERR");
      log.error(msg);
      throw new DatabaseException(msg);
    }

  }


  /**
   * 编辑组
   * @param uuid
   * @param jsonString
   * @param groupName
   * @throws DatabaseException
   * @throws Exception
   */
  public void editGroup(String uuid, String jsonString, String groupName)
      throws DatabaseException, Exception {
    // The caller's jsonString is stored unchanged, with no check against the group's type. A
    // "Group not found" thrown inside the try becomes a DatabaseException, while a LogicException
    // from the rename check is rethrown as is.
    GroupDAO groupDAO = new GroupDAO(em);
    LogService log = new LogService();
    DeviceGroup gfound = null;
    try {
      gfound = groupDAO.findByUuid(uuid);
      if (gfound == null) {
        throw new Exception("Group not found");
      } else {
        checkForRenameDuplication(gfound, groupName);
        gfound.setJsonString(jsonString);
        gfound.setDeviceGroupName(groupName);
        groupDAO.merge(gfound);
        String msg = RL.get("GROUP_HANDLER.GROUP_EDIT_SUCC") + gfound.getDeviceGroupName();
        log.info(msg);
      }
    } catch (LogicException le) {
      throw le;
    } catch (Exception e) {
      e.printStackTrace();
      String msg = RL.get("GROUP_HANDLER.GROUP_DAO_ERR");
      log.error(msg);
      throw new DatabaseException(msg);
    }



  }
  
  
  /**
   * 检验rename set的时候，是否出现了相同名字的分组，如果出现，则抛出异常
   * @param deviceGroup 数据库中查询到需要编辑的group
   * @param newGroupName 新的group name
   * @throws LogicException 抛出输入不合法异常
   */
  private void checkForRenameDuplication(DeviceGroup deviceGroup, String newGroupName)
      throws LogicException {
    // The name is always checked against the group's own type. AUTO and MANUAL groups are also
    // checked against the other of the two, while firmwareInfoTree is checked only against its own
    // type.
    groupRenameValidation(deviceGroup.getUuid(), deviceGroup.getGroupType(), newGroupName);
    if (deviceGroup.getGroupType().equals(GroupType.AUTO)) {
      groupRenameValidation(deviceGroup.getUuid(), GroupType.MANUAL, newGroupName);
    }
    if (deviceGroup.getGroupType().equals(GroupType.MANUAL)) {
      groupRenameValidation(deviceGroup.getUuid(), GroupType.AUTO, newGroupName);
    }
  }
  
  private void groupNewnameValidation(String groupName, GroupType groupType) throws LogicException {
    DeviceGroup dg = groupDAO.findByNameAndType(groupName, groupType);
    if (dg != null) {
      throw new LogicException("TREE_HANDLER.DUPLICATED_GROUP_NAME");
    }
  }

  /**
   * 更改组名校验
   * @param uuid
   * @param groupType
   * @param newGroupName
   * @throws LogicException
   */
  private void groupRenameValidation(String uuid, GroupType groupType, String newGroupName)
      throws LogicException {
    DeviceGroup dg = groupDAO.findByNameAndType(newGroupName, groupType);
    // A match with the same uuid is the group being edited, so keeping its current name passes.
    if (dg != null && !dg.getUuid().equals(uuid)) {
      throw new LogicException("TREE_HANDLER.DUPLICATED_GROUP_NAME");
    }
  }

  public void delGroup(String uuid)
      throws DatabaseException, Exception {
    
    GroupDAO groupDAO = new GroupDAO(em);
    LogService log = new LogService();
    DeviceGroup gfound = null;
    // Here the not-found check sits outside the try, so a missing uuid surfaces as a plain
    // Exception rather than a DatabaseException.
    gfound = groupDAO.findByUuid(uuid);
    if (gfound == null) {
      throw new Exception("Group not found");
    }
    try {
      // Rules are detached before the group is removed, so no rule is left pointing at a removed
      // group ID.
      resetRuleList(gfound);
      groupDAO.remove(gfound);
      String msg = RL.get("GROUP_HANDLER.GROUP_DELETE_SUCC") + gfound.getDeviceGroupName();
      log = new LogService();
      log.info(msg);
    } catch (Exception e) {
      e.printStackTrace();
      String msg = RL.get("GROUP_HANDLER.GROUP_DAO_ERR");
      log.error(msg);
      throw new DatabaseException(msg);
    }

  }


  /**
   * A rule's group field holds the group ID as a string. Each matching rule gets an empty group
   * and isActive false. Exceptions are printed and swallowed, so delGroup still removes the group
   * when the rule reset fails.
   */
  private void resetRuleList(DeviceGroup group) {

    RuleDAO ruleDAO = new RuleDAO(em);

    try {
      List<Rule> ruleList = ruleDAO.getRuleList();
      for (Rule rule : ruleList) {
        if (group.getDeviceGroupID().toString().equals(rule.getGroup())) {
          rule.setGroup("");
          rule.setIsActive(false);
          ruleDAO.merge(rule);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }


  }

  /**
   * Closes only the field DAO; the GroupDAO instances created inside the methods are separate
   * objects.
   */
  public void closeDAO() {
    groupDAO.close();
  }



}
