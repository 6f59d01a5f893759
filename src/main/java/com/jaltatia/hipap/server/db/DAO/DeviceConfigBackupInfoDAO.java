/*
 * DAO for device config backup records. It adds only a logger to the add, remove, merge and find
 * it inherits from AbstractEntityManager.
 */
package com.jaltatia.hipap.server.db.DAO;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceConfigBackupInfoDAO extends AbstractEntityManager{
	Logger logger = LoggerFactory.getLogger(DeviceConfigBackupInfoDAO.class);

	public DeviceConfigBackupInfoDAO(EntityManager em) {
		super(em);	
	}
}
