package com.jaltatia.hipap.server.db.DAO;

import com.jaltatia.hipap.server.db.model.Rule;

import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implementations of DB access functions of the table Rule
 * 
 * 
 */
public class RuleDAO extends AbstractEntityManager {

	Logger logger = LoggerFactory.getLogger(RuleDAO.class);

	public RuleDAO(EntityManager em) {
		super(em);
	}

	/**
	 * delete the rule whose id is ruleID from the DB
	 * 
	 * @param ruleID
	 * @throws Exception
	 */
	public void deleteRule(Long ruleID) throws Exception {

		// An unknown ID returns without change.
		Rule rfound = em.find(Rule.class, ruleID);

		if (null == rfound) {
			return;
		}
		remove(rfound);
	}

	/**
	 * edit the Rule.
	 * 
	 * @param rule
	 * @throws Exception
	 */
	public void editRule(Rule rule) throws Exception {
		// Returns without calling merge when no rule has this ID, so this method only edits
		// existing rules.
		Rule rfound = em.find(Rule.class, rule.getRuleID());
		if (null == rfound) {
			return;
		}

		merge(rule);
	}

	/**
	 * get all the rules in the DB
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<Rule> getRuleList() throws Exception {

		List<Rule> ruleList = null;

		// Returns every rule, active or not, in no set order.
		ruleList = em.createQuery("select r from Rule r ").getResultList();
		logger.debug(ruleList.size() + " rule(s) found");

		return ruleList;
	}

	/**
	 * get all the active rules
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<Rule> getActiveRuleList() throws Exception {

		List<Rule> ruleList = null;

		// TRUE is the JPQL boolean literal. Rules whose isActive is false or null are left out.
		ruleList = em.createQuery("select r from Rule r where r.isActive = TRUE")
				.getResultList();
		logger.debug(ruleList.size() + " active rule(s) found");

		return ruleList;
	}

	/**
	 * set a rule active or inactive
	 * 
	 * @param ruleID
	 * @param isActive
	 * @throws Exception
	 */
	public void setRuleActivity(Long ruleID, boolean isActive) throws Exception {
		// The flag is set on the instance returned by find before merge. An unknown ID changes
		// nothing.
		Rule rfound = em.find(Rule.class, ruleID);

		if (null == rfound) {
			return;
		}
		rfound.setIsActive(isActive);
		merge(rfound);

	}
}
