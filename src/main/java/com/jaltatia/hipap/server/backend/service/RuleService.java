package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.backend.trigger.ServerTriggerManager;
import com.jaltatia.hipap.server.db.DAO.DeviceDAO;
import com.jaltatia.hipap.server.db.DAO.DeviceGroupDAO;
import com.jaltatia.hipap.server.db.DAO.RuleDAO;
import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.DeviceGroup;
import com.jaltatia.hipap.server.db.model.DeviceState;
import com.jaltatia.hipap.server.db.model.Rule;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;
import com.jaltatia.hipap.server.exception.LogicException;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class RuleService.
 *
 */

public class RuleService extends AbstractService {

	Logger logger = LoggerFactory.getLogger(RuleService.class);

	/** The rule. */
	private Rule rule;

	/** The rule DAO. */
	private RuleDAO ruleDAO;

	/** The log. */
	private LogService log;

	/** The em. */
	private EntityManager em;

	/** The user. */
	private User user;

	/**
	 * Instantiates a new rule service.
	 *
	 * @param jso
	 *            the jso
	 * @param em
	 *            the em
	 * @param user
	 *            the user
	 */
	public RuleService(JSONObject jso, EntityManager em, User user) {
		super(jso);
		this.em = em;
		this.user = user;
		rule = new Rule();
		ruleDAO = new RuleDAO(em);
		log = new LogService();
	}

	/**
	 * Gets the rule list.
	 *
	 * @return the rule list
	 * @throws Exception
	 *             the exception
	 */
	public JSONArray getRuleList() throws Exception {
		List<Rule> ruleList;
		ruleList = ruleDAO.getRuleList();
		return JSONArray.fromObject(ruleList);
	}

	/**
	 * Gets the rule list jso.
	 *
	 * @return the rule list jso
	 * @throws DatabaseException
	 *             the database exception
	 */
	public JSONObject getRuleListJso() throws DatabaseException {
		// Any failure, including JSON conversion, is reported as DatabaseException.
		try {
			return this.fillResult(getRuleList());
		} catch (Exception e) {
			e.printStackTrace();
			throw new DatabaseException("RULE_HANDLER.TRIGGER_DAO_ERR");
		}
	}

	/**
	 * Adds the rule.
	 *
	 * @return the JSON object
	 * @throws InvalidInputException
	 *             the invalid input exception
	 * @throws DatabaseException
	 *             the database exception
	 */
	public JSONObject addRule() throws InvalidInputException, DatabaseException {

		// Parsed outside the try so bad input reaches the caller as InvalidInputException, not
		// DatabaseException.
		this.setRuleFromJSON();

		try {
			// Stored before registration; if the trigger manager throws, the row stays stored
			// while the caller gets DatabaseException.
			ruleDAO.add(rule);
			addRuleToTriggerManager(rule);
			String msg = RL.get("RULE_HANDLER.TRIGGER_ADD_SUCC")
					+ rule.getRuleName();
			log.info(msg);
			logger.info(msg);
			return this.fillResult(getRuleList());
		} catch (Exception e) {
			e.printStackTrace();
			throw new DatabaseException("RULE_HANDLER.TRIGGER_DAO_ERR");
		}
	}

	/**
	 * Edits the rule.
	 *
	 * @return the JSON object
	 * @throws InvalidInputException
	 *             the invalid input exception
	 * @throws DatabaseException
	 *             the database exception
	 */
	public JSONObject editRule() throws InvalidInputException,
			DatabaseException {
		Rule rfound;

		this.setRuleFromJsonWithRuleID();

		try {

			// Looks up the stored rule by the request's ruleID; the "No rule found" LogicException
			// is caught below and rethrown as DatabaseException.
			rfound = ruleDAO.find(Rule.class, rule.getRuleID());

			if (rfound == null)
				throw new LogicException("No rule found");

			// The old trigger is removed using the stored copy, then the edited rule is registered
			// before merging, so a failed merge leaves the new rule in the trigger manager.
			deleteRuleFromTriggerManager(rfound);
			addRuleToTriggerManager(rule);
			ruleDAO.merge(rule);
			String msg = RL.get("RULE_HANDLER.TRIGGER_EDIT_SUCC")
					+ rule.getRuleName();
			log.info(msg);
			return this.fillResult(getRuleList());

		} catch (InvalidInputException iie) {
			throw iie;
		} catch (Exception e) {
			e.printStackTrace();
			String msg = RL.get("RULE_HANDLER.ERROR.EDIT_DB_ERROR");
			log.error(msg);
			throw new DatabaseException("RULE_HANDLER.TRIGGER_DAO_ERR");
		}
	}

	/**
	 * Delete rule.
	 *
	 * @return the JSON object
	 * @throws InvalidInputException
	 *             the invalid input exception
	 * @throws DatabaseException
	 *             the database exception
	 * @throws LogicException
	 *             the logic exception
	 */
	public JSONObject deleteRule() throws InvalidInputException,
			DatabaseException, LogicException {

		// Read outside the try so InvalidInputException and the empty-list LogicException reach
		// the caller unchanged.
		ArrayList<Long> ruleIDList = getRuleIDList();
		Long ruleID;
		Rule rule;
		int i, size = 0;

		try {
			for (i = 0; i < ruleIDList.size(); i++) {
				ruleID = ruleIDList.get(i);
				rule = ruleDAO.find(Rule.class, ruleID);
				// Unknown IDs are skipped without error; the current list is still returned.
				if (null != rule) {
					// The trigger is removed before the row is deleted.
					deleteRuleFromTriggerManager(rule);
					ruleDAO.deleteRule(ruleID);
					String msg = RL.get("RULE_HANDLER.INFO.DELETE_RULE_SUCCESS")
							+ rule.getRuleName();
					log.info(msg);
					logger.info(msg);
					size++;
				}
			}
			return this.fillResult(getRuleList());
		} catch (Exception e) {
			e.printStackTrace();
			String msg = RL.get("RULE_HANDLER.ERROR.DELETE_DB_ERROR");
			log.error(msg);
			throw new DatabaseException("RULE_HANDLER.TRIGGER_DAO_ERR");
		}
	}

	/**
	 * Activate rule list.
	 *
	 * @return the JSON object
	 * @throws InvalidInputException
	 *             the invalid input exception
	 * @throws DatabaseException
	 *             the database exception
	 * @throws LogicException
	 *             the logic exception
	 */
	public JSONObject activateRuleList() throws InvalidInputException,
			DatabaseException, LogicException {

		Long ruleID;
		Rule rule;
		int i, activateCount = 0;
		ArrayList<Long> ruleIDList = getRuleIDList();

		try {
			for (i = 0; i < ruleIDList.size(); i++) {
				ruleID = ruleIDList.get(i);
				rule = ruleDAO.find(Rule.class, ruleID);
				if (null != rule) {
					// Registered with the trigger manager before the active flag is stored.
					addRuleToTriggerManager(rule);
					ruleDAO.setRuleActivity(ruleIDList.get(i), true);
					String msg = RL
							.get("RULE_HANDLER.INFO.ACTIVATE_RULE_SUCCESS")
							+ rule.getRuleName();
					log.info(msg);
					logger.info("Active rule , which id = " + ruleIDList.get(i));
					activateCount++;
				}
			}
			return this.fillResult(getRuleList());
		} catch (Exception e) {
			e.printStackTrace();
			String msg = RL.get("RULE_HANDLER.ERROR.ACTIVATE_DB_ERROR");
			log.error(msg);
			throw new DatabaseException("RULE_HANDLER.TRIGGER_DAO_ERR");
		}
	}

	/**
	 * Deactivate rule list.
	 *
	 * @return the JSON object
	 * @throws InvalidInputException
	 *             the invalid input exception
	 * @throws DatabaseException
	 *             the database exception
	 * @throws LogicException
	 *             the logic exception
	 */
	public JSONObject deactivateRuleList() throws InvalidInputException,
			DatabaseException, LogicException {

		Long ruleID;
		Rule rule;
		int i, deactivateCount = 0;
		ArrayList<Long> ruleIDList = getRuleIDList();

		try {
			for (i = 0; i < ruleIDList.size(); i++) {
				ruleID = ruleIDList.get(i);
				rule = ruleDAO.find(Rule.class, ruleID);
				if (null != rule) {
					deleteRuleFromTriggerManager(rule);
					ruleDAO.setRuleActivity(ruleIDList.get(i), false);
					String msg = RL
							.get("RULE_HANDLER.INFO.DEACTIVATE_RULE_SUCCESS")
							+ rule.getRuleName();
					log.info(msg);
					logger.info("deactive rule , which id = " + ruleIDList.get(i));
					deactivateCount++;
				}
			}
			return this.fillResult(getRuleList());
		} catch (Exception e) {
			e.printStackTrace();
			log.error(RL.get("RULE_HANDLER.ERROR.DEACTIVATE_DB_ERROR"));
			throw new DatabaseException("RULE_HANDLER.TRIGGER_DAO_ERR");
		}
	}

	/**
	 * Test rule.
	 *
	 * @return the JSON object
	 * @throws InvalidInputException
	 *             the invalid input exception
	 * @throws DatabaseException
	 *             the database exception
	 * @throws LogicException
	 *             the logic exception
	 */
	public JSONObject testRule() throws InvalidInputException,
			DatabaseException, LogicException {

		ArrayList<Long> ruleIDList = getRuleIDList();
		Long ruleID;
		Rule rule;
		Device d;
		int i = 0;
		DeviceGroup dg = null;
		DeviceDAO deviceDAO = new DeviceDAO(em);
		DeviceGroupDAO gDAO = new DeviceGroupDAO(em);

		try {
			for (i = 0; i < ruleIDList.size(); i++) {
				ruleID = ruleIDList.get(i);
				rule = ruleDAO.find(Rule.class, ruleID);
				// IDs with no stored rule are skipped.
				if (null == rule)
					continue;
				// "ALL" (any case) fires for every device; any other value must parse as a numeric
				// group ID, else TRIGGER_RUN_FAILED.
				if (rule.getGroup().equalsIgnoreCase("ALL")) {
					try {
						List<Device> dl = deviceDAO.getDeviceList();
						for (Device device : dl) {
							ServerTriggerManager.getInstance().fireTrigger(
									device, rule);
							logger.info("trigger fire. device id = "
									+ device.getDeviceID());
						}
						logger.info(RL.get("RULE_HANDLER.TRIGGER_RUN_SUCC")
								+ rule.getRuleName());
					} catch (Exception e) {
						e.printStackTrace();
						throw new LogicException(
								"RULE_HANDLER.TRIGGER_FIRE_FAILED");
					}
				} else {
					try {
						long groupID = Long.parseLong(rule.getGroup());
						dg = gDAO.find(DeviceGroup.class,
								groupID);
						if (dg == null) {
							throw new LogicException("Failed to find group");
						}
						// Devices are fired only when the group's JSON string starts with "{";
						// otherwise nothing fires but success is still logged.
						if (dg.getJsonString().startsWith("{")) {
							JSONObject js_group = JSONObject.fromObject(dg
									.getJsonString());
							JSONArray js_deviceIDList = js_group
									.getJSONArray("deviceIDList");
							int j = 0;
							for (; j < js_deviceIDList.size(); j++) {
								d = deviceDAO.find(Device.class,
										js_deviceIDList.getLong(j));
								ServerTriggerManager.getInstance().fireTrigger(
										d, rule);
								logger.info("trigger fire. device id = "
										+ d.getDeviceID());
							}
						}
						logger.info(RL.get("RULE_HANDLER.TRIGGER_RUN_SUCC")
								+ rule.getRuleName());
					} catch (LogicException le) {
						// LogicException passes through unchanged here and in the outer catch; the
						// first failing rule stops the remaining ones.
						throw le;
					} catch (Exception e) {
						e.printStackTrace();
						throw new LogicException(
								"RULE_HANDLER.TRIGGER_RUN_FAILED");
					}
				}
			}
			return this.fillResult("Trigger completed");
		} catch (LogicException le) {
			throw le;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DatabaseException("RULE_HANDLER.TRIGGER_DAO_ERR");
		}
	}

	/**
	 * Sets the rule from json.
	 *
	 * @throws InvalidInputException
	 *             the invalid input exception
	 */
	private void setRuleFromJSON() throws InvalidInputException {

		JSONObject data;

		try {
			data = jso.getJSONObject("DATA");
			// Replaces the jso field with the triggerConfig object, so later reads of jso on this
			// instance see only that object.
			jso = jso.getJSONObject("DATA").getJSONObject("triggerConfig");
			rule.setRuleName(jso.getString("ruleName"));
			rule.setFromState(DeviceState.fromString(jso
					.getString("fromState")));
			rule.setToState(DeviceState.fromString(jso.getString("toState")));
			// Newly added or edited rules are always active.
			rule.setIsActive(true);
			rule.setGroup(jso.getString("group"));
			rule.setCreator(user.getUsername());
			// The action comes from the DATA level, not from triggerConfig.
			rule.setAction(this.getAction(data).toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw new InvalidInputException();
		}

	}

	/**
	 * Gets the action.
	 *
	 * @param jso
	 *            the jso
	 * @return the action
	 */
	private JSONObject getAction(JSONObject jso) {

		// Copies only taskType; MAIL also needs mailTo and subject. A missing key makes getString
		// throw, which callers turn into InvalidInputException.
		JSONObject action = new JSONObject();
		String taskType = jso.getString("taskType");
		action.put("taskType", jso.getString("taskType"));
		if (taskType.equals("MAIL")) {
			action.put("mailTo", jso.getString("mailTo"));
			action.put("subject", jso.getString("subject"));
		}
		return action;
	}

	/**
	 * Sets the rule from json with rule id.
	 *
	 * @throws InvalidInputException
	 *             the invalid input exception
	 */
	private void setRuleFromJsonWithRuleID() throws InvalidInputException {

		JSONObject ruleJSON, data;

		try {
			data = jso.getJSONObject("DATA");
			ruleJSON = jso.getJSONObject("DATA").getJSONObject("triggerConfig");
			// ruleID is required when editing; without it the input is rejected.
			rule.setRuleID(ruleJSON.getLong("ruleID"));
			rule.setRuleName(ruleJSON.getString("ruleName"));
			rule.setFromState(DeviceState.fromString(ruleJSON
					.getString("fromState")));
			rule.setToState(DeviceState.fromString(ruleJSON.getString("toState")));
			rule.setIsActive(true);
			rule.setGroup(ruleJSON.getString("group"));
			rule.setCreator(user.getUsername());
			rule.setAction(this.getAction(data).toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw new InvalidInputException();
		}

	}

	/**
	 * Adds the rule to trigger manager.
	 *
	 * @param rule
	 *            the rule
	 * @throws Exception
	 *             the exception
	 */
	public void addRuleToTriggerManager(Rule rule) throws Exception {
		ServerTriggerManager.getInstance().addRule(rule, em);
	}

	/**
	 * Delete rule from trigger manager.
	 *
	 * @param rule
	 *            the rule
	 */
	public void deleteRuleFromTriggerManager(Rule rule) {

		ServerTriggerManager.getInstance().deleteRule(rule);
	}

	/**
	 * Gets the rule id list.
	 *
	 * @return the rule id list
	 * @throws InvalidInputException
	 *             the invalid input exception
	 * @throws LogicException
	 *             the logic exception
	 */
	private ArrayList<Long> getRuleIDList() throws InvalidInputException,
			LogicException {
		ArrayList<Long> ruleIDList = new ArrayList<Long>();
		JSONArray js_list;

		try {
			// Every element must read as a long; any parse failure gives InvalidInputException,
			// and an empty list gives LogicException.
			js_list = jso.getJSONObject("DATA").getJSONArray("ruleIDList");
			for (int i = 0; i < js_list.size(); i++) {
				ruleIDList.add(Long.valueOf(js_list.getLong(i)));
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new InvalidInputException();
		}

		if (ruleIDList.isEmpty()) {
			throw new LogicException("RULE_HANDLER.ID_LIST_EMPTY");
		} else {
			return ruleIDList;
		}
	}

}
