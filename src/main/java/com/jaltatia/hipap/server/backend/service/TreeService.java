/*
 * Reads and rewrites the stored group trees (types "Manual", "Auto" and "firmwareInfoTree")
 * through TreeDAO and merges the matching group records from GroupDAO into the tree nodes by uuid.
 * Edit requests save the tree JSON, apply group changes through GroupService in the order the
 * method lists them, then rebuild the reply by reading everything back. State is shared across
 * calls on one instance: the tree field is overwritten by each load, groupList must be loaded
 * before fillListToFirmwareTree runs, and both edit methods replace jso with its "DATA" object.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.backend.util.ExceptionUtil;
import com.jaltatia.hipap.server.backend.webhandler.Term;
import com.jaltatia.hipap.server.db.DAO.FirmwareInfoDAO;
import com.jaltatia.hipap.server.db.DAO.GroupDAO;
import com.jaltatia.hipap.server.db.DAO.TreeDAO;
import com.jaltatia.hipap.server.db.model.DeviceGroup;
import com.jaltatia.hipap.server.db.model.GroupType;
import com.jaltatia.hipap.server.db.model.Tree;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;
import com.jaltatia.hipap.server.exception.LogicException;

import java.util.List;

import javax.persistence.EntityManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeService extends AbstractService {
    Logger logger = LoggerFactory.getLogger(TreeService.class);
    private Tree tree;
    private EntityManager em;
    private TreeDAO treeDAO;
    private LogService log;

    private GroupDAO groupDAO;
    /**
     * Filled by getFirmwareInfoTreeRaw and read by the recursive fillListToFirmwareTree, which has
     * no other source of groups.
     */
    private List<DeviceGroup> groupList;

    public TreeService(JSONObject jso, EntityManager em) {
        super(jso);
        this.em = em;
        this.treeDAO = new TreeDAO(em);
        this.groupDAO = new GroupDAO(em);
        this.tree = new Tree();
        this.log = new LogService();
    }

    /**
     * Every reply carries code 7; result is 0 with the tree JSON and type on success, and -1 with
     * an err_msg when the lookup throws or no usable tree comes back.
     */
    public JSONObject getManualGroupTree() {
        try {
            tree = treeDAO.getTreeByTreeType("Manual");
        } catch (Exception e) {
            logger.error(ExceptionUtil.getException(e));
            result.put("code", 7);
            result.put("result", -1);
            result.put("err_msg", RL.get("TREE_HANDLER.TREE_DAO_ERR"));
            return result;
        }
        // A null tree or a negative tree ID both count as not found.
        if (null != tree && tree.getTreeID() >= 0) {
            result.put("code", 7);
            result.put("result", 0);
            result.put("treeJsonString", tree.getTreeJsonString());
            result.put("treeType", tree.getTreeType());
            return result;
        }
        result.put("code", 7);
        result.put("result", -1);
        result.put("err_msg", RL.get("TREE_HANDLER.TREE_NOT_FIND"));
        return result;
    }

    /**
     * Type and JSON are read from the top level of jso, not from a "DATA" object; any storage
     * exception is logged and reported as false rather than thrown.
     */
    public boolean add() {
        tree.setTreeType(jso.getString("treeType"));
        tree.setTreeJsonString(jso.getString("treeJsonString"));
        try {
            treeDAO.add(tree);
            String msg	=	tree.getTreeType() + RL.get("TREE_HANDLER.INFO.UPDATE_SUCC");
            log.info(msg);            
            return true;
        } catch (Exception e) {
            logger.error(ExceptionUtil.getException(e));
            String msg	=	tree.getTreeType() + RL.get("TREE_HANDLER.ERROR.UPDATE_DB_ERROR");
            log.error(msg);            
            e.printStackTrace();
            return false;
        }
    }

    public void closeDAO() {
        treeDAO.close();
    }

    /**
     * Only the direct children of each stored tree are merged with groups; deeper nodes are
     * returned as stored.
     */
    public JSONObject getDeviceTree() throws Exception {
        try {
            GroupDAO groupDAO = new GroupDAO(em);
            List<DeviceGroup> groupList = groupDAO.getGroupList();

            this.tree = treeDAO.getTreeByTreeType("Manual");
            JSONObject manualTreeObject = JSONObject.fromObject(tree.getTreeJsonString());
            JSONArray manualTreeArray = manualTreeObject.getJSONArray("children");
            for (int i = 0; i < manualTreeArray.size(); i++) {
                JSONObject singleTreeNode = manualTreeArray.getJSONObject(i);
                String uuid = singleTreeNode.getString("uuid");
                for (DeviceGroup group : groupList) {
                    // The first group whose uuid matches supplies the node's deviceIDList; a node
                    // with no matching group keeps its stored fields.
                    if (group.getUuid().equals(uuid)) {
                        JSONObject groupInfo = JSONObject.fromObject(group.getJsonString());
                        singleTreeNode.put("deviceIDList", groupInfo.getJSONArray("deviceIDList"));
                        manualTreeArray.set(i, singleTreeNode);
                        break;
                    }
                }
            }

            JSONObject manualTree = new JSONObject();

            manualTree.put("type", "Manual");
            manualTree.put("name", "Manual Group");
            manualTree.put("children", manualTreeArray);

            this.tree = treeDAO.getTreeByTreeType("Auto");
            JSONObject autoTreeObject = JSONObject.fromObject(tree.getTreeJsonString());
            JSONArray autoTreeArray = autoTreeObject.getJSONArray("children");
            for (int i = 0; i < autoTreeArray.size(); i++) {
                JSONObject singleTreeNode = autoTreeArray.getJSONObject(i);
                String uuid = singleTreeNode.getString("uuid");
                for (DeviceGroup group : groupList) {
                    // For an auto node the whole group JSON becomes the node's "expression"
                    // instead of a single list.
                    if (group.getUuid().equals(uuid)) {
                        // an auto group's JSON is its expression
                        JSONObject groupInfo = JSONObject.fromObject(group.getJsonString());
                        singleTreeNode.put("expression", groupInfo);
                        autoTreeArray.set(i, singleTreeNode);
                        break;
                    }
                }
            }

            JSONObject autoTree = new JSONObject();

            autoTree.put("type", "Auto");
            autoTree.put("name", "Auto Grouping");
            autoTree.put("children", autoTreeArray);

            // The reply nests both rebuilt trees under Term.DATA, for example
            // {"autoTree":{"type":"Auto",...},"manualTree":{"type":"Manual",...}}.
            JSONObject data = new JSONObject();
            data.put("autoTree", autoTree);
            data.put("manualTree", manualTree);

            result.put(Term.DATA, data);
            return result;

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("TREE_HANDLER.OPERATION_ERROR");
        }

    }

    public JSONObject editDeviceTree() throws InvalidInputException, Exception {
        try {
            // From here on jso is the inner "DATA" object, and it is also what each GroupService
            // below is built with.
            jso = jso.getJSONObject("DATA");

        } catch (Exception e) {
            e.printStackTrace();
            throw new InvalidInputException();
        }
        try {
            // Both Tree objects are passed to editTree even when their key is absent, in which
            // case type and JSON stay unset.
            Tree autoTree = new Tree();
            Tree manualTree = new Tree();
            if (jso.containsKey("autoTree")) {
                autoTree.setTreeType("Auto");
                JSONObject autoTreeJso = jso.getJSONObject("autoTree");
                autoTree.setTreeJsonString(autoTreeJso.toString());
            }
            if (jso.containsKey("manualTree")) {
                manualTree.setTreeType("Manual");
                JSONObject manualTreeJso = jso.getJSONObject("manualTree");
                manualTree.setTreeJsonString(manualTreeJso.toString());
            }

            treeDAO.editTree(autoTree);
            treeDAO.editTree(manualTree);

            GroupService groupService;
            if (jso.containsKey("modified")) {
                JSONArray editArray = jso.getJSONArray("modified");
                for (int i = 0; i < editArray.size(); i++) {
                    JSONObject groupJso = editArray.getJSONObject(i);
                    String uuid = groupJso.getString("uuid");
                    String groupName = groupJso.getString("name");
                    String groupType = groupJso.getString("type");
                    String jsonString = null;
                    // Type is compared case-insensitively, so "manual" and "MANUAL" both store
                    // {"deviceIDList":[...]}; any other type stores its "expression" object as the
                    // group JSON.
                    if (groupType.equalsIgnoreCase(GroupType.MANUAL.name())) {
                        JSONArray deviceIDList = groupJso.getJSONArray("deviceIDList");
                        JSONObject tempJso = new JSONObject();
                        tempJso.put("deviceIDList", deviceIDList);
                        jsonString = tempJso.toString();
                    }
                    else {
                        jsonString = groupJso.getJSONObject("expression").toString();
                    }
                    groupService = new GroupService(jso, em);
                    groupService.editGroup(uuid, jsonString, groupName);
                }
            }

            // if group is deleted
            if (jso.containsKey("deleted")) {
                JSONArray deleteArray = jso.getJSONArray("deleted");

                for (int i = 0; i < deleteArray.size(); i++) {
                    JSONObject group = deleteArray.getJSONObject(i);
                    String uuid = group.getString("uuid");
                    groupService = new GroupService(jso, em);
                    groupService.delGroup(uuid);
                }
            }
            if (jso.containsKey("new")) {
                JSONArray newArray = jso.getJSONArray("new");
                for (int i = 0; i < newArray.size(); i++) {
                    JSONObject groupJson = newArray.getJSONObject(i);
                    groupService = new GroupService(jso, em);
                    groupService.addGroup(groupJson);
                }

            }
            // The reply is rebuilt from storage, so it shows the saved trees with the group
            // changes merged in.
            return getDeviceTree();
        }
        catch (LogicException le) {
            throw le;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("FIRMWARE_TREE_HANDLER.OPERATION_ERROR");
        }
    }

    /**
     * This function only used in getFirmwareInfoTree and editFirmwareInfoTree.
     * @return
     * @throws Exception
     */
    private JSONObject getFirmwareInfoTreeRaw() throws Exception {
        // Requires a stored tree with a non-negative ID, otherwise it throws TREE_NOT_FIND.
        this.tree = treeDAO.getTreeByTreeType("firmwareInfoTree");
        if (null != tree && tree.getTreeID() >= 0) {
            JSONObject firmwareTree = JSONObject.fromObject(tree.getTreeJsonString());
            // Loaded here because fillListToFirmwareTree reads this field instead of taking the
            // list as an argument.
            this.groupList = groupDAO.getGroupList();
            fillListToFirmwareTree(firmwareTree);
            FirmwareInfoDAO firmwareDAO = new FirmwareInfoDAO(em);
            // firmwareNumber is the count of all firmware info records, not of IDs placed in the
            // tree.
            int size = (firmwareDAO.getFirmwareInfoList()).size();
            firmwareTree.put("firmwareNumber", size);
            JSONObject result = new JSONObject();
            result.put("firmwareTree", firmwareTree);
            return result;

        }
        else {
            throw new Exception("FIRMWARE_TREE_HANDLER.TREE_NOT_FIND");
        }
        
    }
    
    /**
     * Every exception, including TREE_NOT_FIND, reaches the caller as the same TREE_DAO_ERR key.
     */
    public JSONObject getFirmwareInfoTree() throws Exception {
        try {
            return fillResult(getFirmwareInfoTreeRaw());
        }catch (Exception e) {
            e.printStackTrace();
            throw new Exception("FIRMWARE_TREE_HANDLER.TREE_DAO_ERR");
        }
    }
        

    public JSONObject editFirmwareInfoTree() throws DatabaseException, Exception {
        // Outside the try, so a missing or non-object "DATA" propagates as the JSON library's own
        // exception, unlogged.
        jso = jso.getJSONObject("DATA");
        try {
            tree.setTreeType("firmwareInfoTree");
            JSONObject firmwareTree = jso.getJSONObject("firmwareTree");
            // Firmware ID lists belong to the groups and are merged back on read, so they are
            // stripped from every node before the tree is saved.
            cleanFirmwareTree(firmwareTree);            
            tree.setTreeJsonString(firmwareTree.toString());
            treeDAO.editTree(tree);

            // One GroupService, built on the inner DATA object, handles deletions first, then
            // modifications, then new groups.
            GroupService gs = new GroupService(jso, em);
            // if group is deleted
            if (jso.containsKey("deleted")) {
                JSONArray deletedArray = jso.getJSONArray("deleted");
                for (int i = 0; i < deletedArray.size(); i++) {
                    String uuid = deletedArray.getJSONObject(i).getString("uuid");
                    gs.delGroup(uuid);
                }
            }
            if (jso.containsKey("modified")) {
                JSONArray editArray = jso.getJSONArray("modified");

                for (int i = 0; i < editArray.size(); i++) {
                    JSONObject group = editArray.getJSONObject(i);

                    String uuid = group.getString("uuid");
                    String groupName = group.getString("name");
                    JSONArray firmwareIDList = group.getJSONArray("firmwareIDList");
                    // Each modified group is stored as {"firmwareIDList":[...]}, the shape
                    // fillListToFirmwareTree reads back.
                    JSONObject firmwareIDListJso = new JSONObject();
                    firmwareIDListJso.put("firmwareIDList", firmwareIDList);
                    String jsonString = firmwareIDListJso.toString();
                    gs.editGroup(uuid, jsonString, groupName);
                }
            }
            if (jso.containsKey("new")) {
                JSONArray newArray = jso.getJSONArray("new");
                for (int i = 0; i < newArray.size(); i++) {
                    JSONObject groupJson = newArray.getJSONObject(i);
                    gs.addGroup(groupJson);
                }
            }

            // The reply is rebuilt from storage, so its firmwareIDList values come from the group
            // records just written.
            result = fillResult(getFirmwareInfoTreeRaw());
            String msg	=	"FirmwareInfo" + RL.get("TREE_HANDLER.INFO.UPDATE_SUCC");
            log.info(msg);
            return result;
        }
        
        catch (LogicException le) {
            throw le;
        } catch (Exception e) {
            e.printStackTrace();
            // The tree type is set to "firmwareInfoTree" at the start of the try, so this message
            // names that type for failures inside the try.
            String msg	=	tree.getTreeType() + RL.get("TREE_HANDLER.ERROR.UPDATE_DB_ERROR");
            log.error(msg);
            throw new DatabaseException("FIRMWARE_TREE_HANDLER.TREE_DAO_ERR");
        }

    }

    @SuppressWarnings("unchecked")
    private void cleanFirmwareTree(JSONObject firmwareTree){
        firmwareTree.discard("firmwareIDList");
        if(firmwareTree.containsKey("children")){
        JSONArray children	=	firmwareTree.getJSONArray("children");
        if(children.size()>0){
            for(int i	=	0;i<children.size();i++){
                cleanFirmwareTree(children.getJSONObject(i));
            }
        }
        }
        
        
    }
    
    
    @SuppressWarnings("unchecked")
    private void fillListToFirmwareTree(JSONObject firmwareTree) {
        String uuid = firmwareTree.getString("uuid");
        for (DeviceGroup group : groupList) {
            // The loop does not stop at a match, so when several groups share a uuid the last
            // one's list is the one left on the node.
            if (group.getUuid().equals(uuid)) {

                JSONObject groupInfo = JSONObject.fromObject(group.getJsonString());
                // Expects each matching group's JSON to hold a "firmwareIDList" array, as written
                // by editFirmwareInfoTree.
                firmwareTree.element("firmwareIDList", groupInfo.getJSONArray("firmwareIDList"));

            }
        }
        // Recursion walks every level of children depth first, unlike getDeviceTree, which stops
        // at the first level.
        if (firmwareTree.containsKey("children")) {
            if (firmwareTree.getJSONArray("children").size() > 0) {
                JSONArray children = firmwareTree.getJSONArray("children");

                for (int i = 0; i < children.size(); i++) {
                    JSONObject child = children.getJSONObject(i);
                    fillListToFirmwareTree(child);
                }
            }
        }

    }
}
