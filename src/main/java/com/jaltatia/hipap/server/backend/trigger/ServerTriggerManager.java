/*
 * Evaluates device state changes against active trigger rules and runs each matching rule's
 * action. Rules are loaded from the database when an instance is built. Each call to check
 * receives a device's old and new snapshot and tests every rule's from/to states through fitRule.
 * Rules not scoped to ALL are further narrowed by the rule's group, using either an explicit
 * device ID list or a simple or nested field expression. A match goes to fireTrigger, which sends
 * mail or queues a manage task and then stores an UNCHECKED event through createAlert. The rule
 * list is the lock shared by check, addRule and deleteRule, and one instance lives in a static
 * field handed out by getInstance until shutdown clears it.
 */
package com.jaltatia.hipap.server.backend.trigger;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.service.LogService;
import com.jaltatia.hipap.server.backend.service.ManageDeviceHandler;
import com.jaltatia.hipap.server.backend.service.RL;
import com.jaltatia.hipap.server.backend.util.ExceptionUtil;
import com.jaltatia.hipap.server.backend.workthread.ManageDeviceThreadPool;
import com.jaltatia.hipap.server.db.DAO.DatabaseManager;
import com.jaltatia.hipap.server.db.DAO.DeviceDAO;
import com.jaltatia.hipap.server.db.DAO.DeviceGroupDAO;
import com.jaltatia.hipap.server.db.DAO.EventDAO;
import com.jaltatia.hipap.server.db.DAO.RuleDAO;
import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.DeviceGroup;
import com.jaltatia.hipap.server.db.model.DeviceGroupComplexExpr;
import com.jaltatia.hipap.server.db.model.DeviceGroupExpression;
import com.jaltatia.hipap.server.db.model.DeviceGroupSimpleExpr;
import com.jaltatia.hipap.server.db.model.DeviceState;
import com.jaltatia.hipap.server.db.model.Event;
import com.jaltatia.hipap.server.db.model.EventState;
import com.jaltatia.hipap.server.db.model.Rule;
import com.jaltatia.hipap.server.db.model.TaskType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerTriggerManager {

    private Logger logger = LoggerFactory.getLogger(ServerTriggerManager.class);

    /**
     * Created lazily by getInstance and set back to null by shutdown, so the next getInstance
     * after a shutdown builds a fresh instance and reloads the rules from the database.
     */
    private static ServerTriggerManager serverTriggerManager = null;

    private DeviceDAO deviceDAO;

    /**
     * Built on the EntityManager opened in initTriggerManager and released through closeDAO.
     */
    private RuleDAO ruleDAO;

    /**
     * Holds the active rules loaded at init. check, addRule and deleteRule all synchronize on this
     * list, so code iterating the list returned by getRuleList should hold the same lock.
     */
    private List<Rule> ruleList;

    //need to monitor rules according to every group
    private Map<Long, DeviceGroup> monitorGroupMap;

    /**
     * Writes log entries, including device-linked ones from fireTrigger. It stays null if init
     * fails before it is created, which is why closeDAO null-checks it.
     */
    private LogService log;

    /**
     * The class lock stops two concurrent first calls from both seeing null and building two
     * instances. The constructor is still public, so directly built instances do not share this
     * one.
     */
    public synchronized static ServerTriggerManager getInstance() {
        if (null == serverTriggerManager) {
            serverTriggerManager = new ServerTriggerManager();
        }
        return serverTriggerManager;
    }

    public ServerTriggerManager() {
        initTriggerManager();
    }

    /**
     * Here a rule's group string is looked up as a UUID, and groups that are not found are
     * skipped. If anything throws, the error is logged and closeDAO runs, and ruleList may remain
     * null.
     */
    public void initTriggerManager() {
        //initialize group
        monitorGroupMap = new HashMap<Long, DeviceGroup>();
        EntityManager em = DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
        try {
            ruleDAO = new RuleDAO(em);
            ruleList = ruleDAO.getActiveRuleList();
            if (null != ruleList && ruleList.size() != 0) {
                for (Rule r : ruleList) {
                    // Rules scoped to ALL, in any letter case, cover every device, so they need no
                    // monitored group entry.
                    if (r.getGroup().equalsIgnoreCase("ALL"))
                        continue;
                    // shares em with ruleDAO, which closeDAO closes
                    DeviceGroupDAO gDAO = new DeviceGroupDAO(em);
                    DeviceGroup dg = gDAO.findByUUID(r.getGroup());
                    if (dg == null) {
                        continue;
                    }
                    monitorGroupMap.put(dg.getDeviceGroupID(), dg);
                }
            }
            // Created last, so it exists only when rule and group loading both succeeded.
            log = new LogService();
        } catch (Exception e) {
            logger.error(RL.get("SERVER_TRIGGER_MANAGER.INFO.INIT_SERVER_TRIGGER_MANAGER_FAIL"));
            e.printStackTrace();
            this.closeDAO();
        }
    }

    public void check(Device oldDevice, Device newDevice) {
        EntityManager em = DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
        DeviceGroupDAO gDAO = new DeviceGroupDAO(em);
        // Without a previous snapshot no transition can be judged, so no rule is tested.
        if (null == oldDevice) {
            logger.debug(RL.get("SERVER_TRIGGER_MANAGER.DEBUG.NO_TRIGGER") + newDevice.getDeviceID());
            return;
        }
        // Holding the list lock keeps addRule and deleteRule from changing it mid-iteration. One
        // DeviceGroupDAO serves every rule and is closed once after the loop.
        synchronized (ruleList) {
            for (Rule r : ruleList) {
                if (!fitRule(r, oldDevice, newDevice))
                    continue;

                if (r.getGroup().equalsIgnoreCase("ALL")) {
                    logger.info("trigger fire. device id = " + newDevice.getDeviceID());
                    fireTrigger(newDevice, r);
                    continue;
                }

                DeviceGroup dg = null;

                try {
                    // Here the group string is parsed as a numeric group ID. A non-numeric value
                    // throws NumberFormatException, which the outer catch logs before the loop
                    // moves on to the next rule.
                    long groupID = Long.parseLong(r.getGroup());
                    dg = gDAO.find(DeviceGroup.class, groupID);
                    if (dg == null) {
                        continue;
                    }
                    String js_group = dg.getJsonString();
                    // Group JSON that does not start with "{" leads to no firing for this rule.
                    if (js_group.startsWith("{")) {
                        JSONObject jso_group = JSONObject.fromObject(js_group);
                        try {
                            // json-lib's getJSONArray throws when the key is missing or is not an
                            // array, which sends control to the expression branch. Any exception
                            // raised inside this loop, including one from fireTrigger, also lands
                            // there.
                            JSONArray js_list = jso_group.getJSONArray("deviceIDList");
                            for (int i = 0; i < js_list.size(); i++) {
                                // Each list entry equal to the device ID fires the rule once, so
                                // an ID listed twice fires twice.
                                if (js_list.getLong(i) == newDevice.getDeviceID()) {
                                    logger.info(RL.get("SERVER_TRIGGER_MANAGER.INFO.TRIGGER_FIRE") + newDevice.getDeviceID());
                                    fireTrigger(newDevice, r);
                                }
                            }
                        } catch (Exception e1) {
                            // no device id list: the group is defined by an expression
                            DeviceGroupExpression expression = getExpression(js_group);
                            if (expression == null) break;
                            if (expression.getType().equals("simple")) {
                                DeviceGroupSimpleExpr simpleExpr = (DeviceGroupSimpleExpr) expression;
                                // Both filter methods return 1 for a match and 0 otherwise.
                                if (filterDeviceSimple(newDevice, simpleExpr) > 0) { // match
                                    fireTrigger(newDevice, r);
                                }
                            }
                            if (expression.getType().equals("complex")) {
                                DeviceGroupComplexExpr complexExpr = (DeviceGroupComplexExpr) expression;
                                if (filterDeviceComplex(newDevice, complexExpr) > 0) {  // match
                                    fireTrigger(newDevice, r);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error(ExceptionUtil.getException(e));
                    e.printStackTrace();
                }
            }
            gDAO.close();
        }
    }

    /**
     * A rule matches either on a direct old-to-new transition, or when the old snapshot is
     * CONNECTING and its recorded earlier state matches. Example: for a rule MANAGED to ERROR, an
     * old snapshot in CONNECTING with getOldState MANAGED and a new state ERROR passes the second
     * test.
     */
    private boolean fitRule(Rule r, Device oldDevice, Device newDevice) {
        if (compareStateToRule(oldDevice.getDeviceState(), r.getFromState()) && compareStateToRule(newDevice.getDeviceState(), r.getToState())) {
            return true;
        }
        if (oldDevice.getDeviceState() == DeviceState.CONNECTING && compareStateToRule(oldDevice.getOldState(), r.getFromState()) && compareStateToRule(newDevice.getDeviceState(), r.getToState())) {
            return true;
        }
        return false;
    }

    /**
     * A rule state of UNMANAGED also accepts ERROR and INVALID_CREDENTIAL, so a rule targeting
     * UNMANAGED fires when the device lands in either. deviceState must be non-null because equals
     * is called on it.
     */
    public boolean compareStateToRule(DeviceState deviceState, DeviceState ruleState) {
        if (deviceState.equals(ruleState)) {
            return true;
        }
        if (ruleState == DeviceState.UNMANAGED && (deviceState == DeviceState.ERROR || deviceState == DeviceState.INVALID_CREDENTIAL)) {
            return true;
        }
        return false;
    }

    public void fireTrigger(Device d, Rule rule) {
        String action_json = rule.getAction();
        JSONObject jso = JSONObject.fromObject(action_json);
        // The action JSON must carry taskType; json-lib's getString throws when the key is absent.
        String taskType = jso.getString("taskType");
        if (taskType.equalsIgnoreCase(TaskType.MAIL.name())) {
            logger.info(RL.get("SERVER_TRIGGER_MANAGER.INFO.TRIGGER_FIRE_SEND_MAIL"));
            logger.info(RL.get("SERVER_TRIGGER_MANAGER.INFO.TRIGGER_FIRE_MAIL_SUBJECT")+jso.getString("subject"));
            String msg = RL.get("SERVER_TRIGGER_MANAGER.INFO.TRIGGER_FIRE_LOG1") + rule.getRuleName()
                    + RL.get("SERVER_TRIGGER_MANAGER.INFO.TRIGGER_FIRE_LOG2") + d.getDeviceName();
            log.info(msg, d);
            // Normalized so the alert always receives the spelling "MAIL", whatever letter case
            // the action JSON used.
            taskType = "MAIL";
            // Recipient, subject and content are set on the shared MailSenderInfo instance before
            // the MailJob sends.
            MailSenderInfo mailInfo = MailSenderInfo.getInstance();
            mailInfo.setToAddress(jso.getString("mailTo"));
            mailInfo.setSubject(jso.getString("subject"));
            mailInfo.setContent("Device " + d.getDeviceID() + " , device ip:"
                    + d.getIpAddress() + " , state : " + rule.getFromState() + " -> " + rule.getToState());

            MailJob mailJob = new MailJob();
            try {
                mailJob.sendTextMail();
            } catch (Exception e) {
                // A send failure is only logged, and the alert below is still created.
                logger.error(ExceptionUtil.getException(e));
            }
        } else if (taskType.equals("MANAGE")) {
            // mute this trigger?
            if (d.getDisconnecting() == 1) {
                // ignore this trigger
                d.setDisconnecting(0);
                logger.info("trigger muted");
                return;
            } else {
                d.setDisconnecting(0);
                // do the trigger
                if (null == DeviceService.runningTaskMap.get("CONNECTION-" + d.getDeviceID())) {
                    ManageDeviceHandler mdh = new ManageDeviceHandler(d);
                    ManageDeviceThreadPool.getInstance().execute(mdh);
                    DeviceService.runningTaskMap.put("CONNECTION-" + d.getDeviceID(), mdh);
                }
            }
        } else if (taskType.equals("REBOOT") || taskType.equals("PING") || taskType.equals("DISCOVERY")
                || taskType.equals("UPGRADE")) {
        }

        // Reached for every task type except a muted MANAGE.
        this.createAlert(d, taskType, rule);
    }

    public void createAlert(Device d, String taskType, Rule rule) {
        Date date = new Date();
        Date createDate = new Date(date.getTime());
        String alertName = rule.getRuleName();
        Event alert = new Event();
        alert.setEventName(alertName);
        alert.setCreateDate(createDate);
        alert.setTaskType(TaskType.fromString(taskType));
        alert.setEventState(EventState.UNCHECKED);
        alert.setDeviceName(d.getDeviceName());
        // Four states get title-case labels and any other keeps its enum name. For example,
        // MANAGED to INVALID_CREDENTIAL yields "From Managed to INVALID_CREDENTIAL".
        String from = rule.getFromState().name();
        String to = rule.getToState().name();
        if (rule.getFromState() == DeviceState.CONNECTING) {
            from = "Connecting";
        } else if (rule.getFromState() == DeviceState.ERROR) {
            from = "Error";
        } else if (rule.getFromState() == DeviceState.MANAGED) {
            from = "Managed";
        } else if (rule.getFromState() == DeviceState.UNMANAGED) {
            from = "Unmanaged";
        }
        if (rule.getToState() == DeviceState.CONNECTING) {
            to = "Connecting";
        } else if (rule.getToState() == DeviceState.ERROR) {
            to = "Error";
        } else if (rule.getToState() == DeviceState.MANAGED) {
            to = "Managed";
        } else if (rule.getToState() == DeviceState.UNMANAGED) {
            to = "Unmanaged";
        }
        alert.setEventType("From " + from + " to " + to);
        // Each alert uses its own EntityManager. The transaction begins before add so a failure
        // can roll back, and aDAO is closed in the finally block either way.
        EntityManager em = DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
        em.getTransaction().begin();
        EventDAO aDAO = new EventDAO(em);
        try {
            aDAO.add(alert);
            em.getTransaction().commit();
        } catch (Exception e) {
            e.printStackTrace();
            em.getTransaction().rollback();
        } finally {
            aDAO.close();
        }
    }

    /**
     * The caller supplies and keeps the EntityManager, which is used only for the group lookup by
     * UUID. A rule whose ID is already listed is logged and ignored, leaving both the list and the
     * group map unchanged.
     */
    public void addRule(Rule rule, EntityManager em) throws Exception {
        synchronized (ruleList) {
            for (Rule r : ruleList) {
                if (0 == r.getRuleID().compareTo(rule.getRuleID())) {
                    logger.info(RL.get("SERVER_TRIGGER_MANAGER.INFO.TRIGGER_ADD_RULE_FAIL") + r.getRuleID());
                    return;
                }
            }
            ruleList.add(rule);
            String msg = RL.get("SERVER_TRIGGER_MANAGER.INFO.TRIGGER_ADD_RULE_SUCCESS") + rule.getRuleName();
            log.info(msg);
            if (!rule.getGroup().equalsIgnoreCase("ALL")) {
                String groupUUID = rule.getGroup();
                DeviceGroupDAO gDAO = new DeviceGroupDAO(em);
                DeviceGroup dg = gDAO.findByUUID(groupUUID);
                if (dg != null) {
                    monitorGroupMap.put(dg.getDeviceGroupID(), dg);
                }
            }
        }
    }

    /**
     * Removes entries with the same rule ID. The success message is logged whether or not anything
     * matched, and monitorGroupMap is left as is.
     */
    public void deleteRule(Rule rule) {
        synchronized (ruleList) {
            for (int i = 0; i < ruleList.size(); i++) {
                if (0 == rule.getRuleID().compareTo(ruleList.get(i).getRuleID())) {
                    ruleList.remove(i);
                }
            }
            String msg = RL.get("SERVER_TRIGGER_MANAGER.INFO.TRIGGER_DELETE_RULE_SUCCESS") + rule.getRuleName();
            log.info(msg);
        }
    }

    /**
     * Each resource is null-checked because init may fail before creating it.
     */
    public void closeDAO() {
        if (null != ruleDAO)
            ruleDAO.close();
        if (null != deviceDAO)
            deviceDAO.close();
        if (null != log)
            log.closeDAO();
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<Rule> getRuleList() {
        return ruleList;
    }

    public Map<Long, DeviceGroup> getMonitoredGroupMap() {
        return monitorGroupMap;
    }

    /**
     * Empties the shared collections and drops the static instance. It does not call closeDAO.
     */
    public void shutdown() {
        if (ruleList != null)
            ruleList.clear();
        if (monitorGroupMap != null)
            monitorGroupMap.clear();
        serverTriggerManager = null;
        logger.info(RL.get("SERVER_TRIGGER_MANAGER.INFO.TRIGGER_SHUTDOWN"));
    }

    /**
     * Returns null for null or non-object JSON. Any type other than "simple" is parsed as a
     * complex expression.
     */
    private DeviceGroupExpression getExpression(String js_condition) {
        if (js_condition != null && js_condition.startsWith("{")) {
            JSONObject js_expr = JSONObject.fromObject(js_condition);
            DeviceGroupExpression expression = null;
            if (js_expr.getString("type").equals("simple")) {
                expression = new DeviceGroupSimpleExpr(
                        js_expr.getString("field"),
                        js_expr.getString("comparator"),
                        js_expr.getString("value")
                );
            } else {
                expression = getComplexExpr(js_condition);
            }
            return expression;
        }
        return null;
    }

    /**
     * Only the first condition may nest, and the second is always built as simple. Example: an
     * operator "||" with conditions [complex a && b, simple c] becomes (a && b) || c. Missing keys
     * make json-lib throw.
     */
    private DeviceGroupComplexExpr getComplexExpr(String js_condition) {
        JSONObject js_expr = JSONObject.fromObject(js_condition);
        JSONArray ja_condition = js_expr.getJSONArray("condition");

        JSONObject js_left = ja_condition.getJSONObject(0);
        DeviceGroupExpression left = null;
        if (js_left.getString("type").equals("simple")) {
            left = new DeviceGroupSimpleExpr(
                    js_left.getString("field"),
                    js_left.getString("comparator"),
                    js_left.getString("value")
            );
        } else {
            left = getComplexExpr(js_left.toString());
        }

        JSONObject js_right = ja_condition.getJSONObject(1);
        DeviceGroupSimpleExpr right = new DeviceGroupSimpleExpr(
                js_right.getString("field"),
                js_right.getString("comparator"),
                js_right.getString("value")
        );

        String operator = js_expr.getString("operator");
        List<DeviceGroupExpression> condition = new ArrayList<DeviceGroupExpression>();
        condition.add(left);
        condition.add(right);
        return new DeviceGroupComplexExpr(operator, condition);
    }

    /**
     * The device is turned into JSON through its bean getters, so the field names a property, and
     * getString throws if that property is absent. The CONTAINS and STARTSWITH keywords come from
     * RL text and compare case-insensitively, while the symbol comparators must match exactly.
     */
    private int filterDeviceSimple(Device device, DeviceGroupSimpleExpr simpleExpr) {
        JSONObject js_device = JSONObject.fromObject(device);
        String value = js_device.getString(simpleExpr.getField());
        if (simpleExpr.getComparator().equalsIgnoreCase(RL.get("EXPRESSIONITEM.CONTAINS"))) {
            if (value.indexOf(simpleExpr.getValue()) >= 0) return 1;
        }
        if (simpleExpr.getComparator().equalsIgnoreCase(RL.get("EXPRESSIONITEM.STARTSWITH"))) {
            if (value.startsWith(simpleExpr.getValue())) return 1;
        }
        if (simpleExpr.getComparator().equals("=")) {
            if (value.equals(simpleExpr.getValue())) return 1;
        }
        if (simpleExpr.getComparator().equals("!=")) {
            if (!value.equals(simpleExpr.getValue())) return 1;
        }
        // The ">" and "<" comparators compare strings lexicographically. A field of "10" counts as
        // less than a value of "9", because '1' sorts before '9'.
        if (simpleExpr.getComparator().equals(">")) {
            if (value.compareTo(simpleExpr.getValue()) > 0) return 1;
        }
        if (simpleExpr.getComparator().equals("<")) {
            if (value.compareTo(simpleExpr.getValue()) < 0) return 1;
        }
        return 0;
    }

    /**
     * Requires exactly two conditions. Both operands are evaluated before the operator is applied,
     * and an operator other than "||" or "&&" yields 0.
     */
    private int filterDeviceComplex(Device device, DeviceGroupComplexExpr complexExpr) {
        if (complexExpr.getCondition().size() != 2) return 0;
        DeviceGroupExpression expOne = complexExpr.getCondition().get(0);
        DeviceGroupExpression expTwo = complexExpr.getCondition().get(1);
        if (expOne.getType().equals("simple") && expTwo.getType().equals("simple")) {
            int ret1 = filterDeviceSimple(device, (DeviceGroupSimpleExpr) expOne);
            int ret2 = filterDeviceSimple(device, (DeviceGroupSimpleExpr) expTwo);
            if (complexExpr.getOperator().equals("||")) {
                if (ret1 > 0 || ret2 > 0) return 1;
                else return 0;
            } else if (complexExpr.getOperator().equals("&&")) {
                if (ret1 > 0 && ret2 > 0) return 1;
                else return 0;
            }
        } else {
            int ret1;
            int ret2;
            // When the first condition is complex, the second is cast as simple, matching the
            // shape getComplexExpr builds.
            if (expOne.getType().equals("complex")) {
                ret1 = filterDeviceComplex(device, (DeviceGroupComplexExpr) expOne);
                ret2 = filterDeviceSimple(device, (DeviceGroupSimpleExpr) expTwo);
            } else {
                ret1 = filterDeviceSimple(device, (DeviceGroupSimpleExpr) expOne);
                ret2 = filterDeviceComplex(device, (DeviceGroupComplexExpr) expTwo);
            }
            if (complexExpr.getOperator().equals("||")) {
                if (ret1 > 0 || ret2 > 0) return 1;
                else return 0;
            } else if (complexExpr.getOperator().equals("&&")) {
                if (ret1 > 0 && ret2 > 0) return 1;
                else return 0;
            }
        }
        return 0;
    }

}
