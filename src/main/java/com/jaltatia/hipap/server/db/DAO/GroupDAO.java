package com.jaltatia.hipap.server.db.DAO;

import com.jaltatia.hipap.server.db.model.DeviceGroup;
import com.jaltatia.hipap.server.db.model.GroupType;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implementations of DB access functions of the DeviceGroup
 * 
 * 
 */

public class GroupDAO extends AbstractEntityManager {

	Logger logger = LoggerFactory.getLogger(GroupDAO.class);

	public GroupDAO(EntityManager em) {
		super(em);
	}

	/**
	 * get the device group list
	 * 
	 * @return
	 */
	public List<DeviceGroup> getGroupList() throws Exception {
		List<DeviceGroup> groupList = null;

		// Returns every group, in no set order.
		groupList = em.createQuery("select d from DeviceGroup d").getResultList();

		logger.debug(groupList.size() + " group(s) found");

		return groupList;
	}

	/**
	 * find the device group with the given uuid
	 * 
	 * @return
	 */
	public DeviceGroup findByUuid(String uuid) {
		DeviceGroup dfound = null;
		// If several groups share the uuid, the loop keeps the last one in result order. No match
		// returns null.
		List<DeviceGroup> groups = em.createQuery(
				"select d from DeviceGroup d where uuid = :uuid")
				.setParameter("uuid", uuid)
				.getResultList();
		logger.debug(groups.size() + " user(s) found");
		for (DeviceGroup m : groups) {
			dfound = m;
			logger.debug("find group , uuid = " + dfound.getUuid());
		}

		return dfound;
	}
	
	
	/**
	 * find the group with the given GroupName and groupType.
	 * 
	 * @param groupName
	 * @param type 
	 * @return
	 */
	public DeviceGroup findByNameAndType(String groupName, GroupType type) {
		DeviceGroup dfound = null;
		// Name and type must both match. With several matches the last one in result order is
		// returned, and with none the result is null.
		Query query = em
				.createQuery("select d from DeviceGroup d where deviceGroupName = :groupName and groupType = :type");

		query.setParameter("groupName", groupName).setParameter("type", type);
		
		List<DeviceGroup> groups = query.getResultList();
		logger.debug(groups.size() + " user(s) found");
		for (DeviceGroup m : groups) {
			dfound = m;
			logger.debug("find group , uuid = " + dfound.getUuid());
		}

		return dfound;
	}
}
