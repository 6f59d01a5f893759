/*
 * Reads and writes the single mail configuration record, which is stored under a fixed id of 1.
 * The main method is a manual test run: it opens one EntityManager and one transaction, uses it
 * for device, log and mail-config access in turn, and creates a configuration if none is stored.
 * It commits on success, rolls back on an exception, and always closes the EntityManager and then
 * the shared database manager.
 */
package com.jaltatia.hipap.server.db.DAO;

import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.Log;
import com.jaltatia.hipap.server.db.model.MailConfig;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implements of the DB access functions of MailConfig
 * 
 */
public class MailConfigDAO extends AbstractEntityManager {
	/**
	 * Every read of the mail configuration looks up this one key.
	 */
	private final static long DEFAULT_MAIL_CONFIG_ID = 1;
	
	Logger logger = LoggerFactory.getLogger(MailConfigDAO.class);

	public MailConfigDAO(EntityManager em) {
		super(em);

	}

	/**
	 * get the mail configuration from DB
	 * 
	 * @return
	 * @throws Exception
	 */
	public MailConfig getMailConfig() throws Exception {

		// Returns null when no row has this id; main treats that as no configuration stored.
		return em.find(MailConfig.class,
				DEFAULT_MAIL_CONFIG_ID);
	}

	/**
	 * update the mail configuration to DB
	 * 
	 * @param mailConfig
	 * @throws Exception
	 */
	public void setMailConfig(MailConfig mailConfig) throws Exception {

		merge(mailConfig);

	}

	public static void main(String[] args) {
		EntityManagerFactory emf = DatabaseManager.getInstance()
				.getEntityManagerFactory();
		EntityManager em = emf.createEntityManager();

		// create a transaction
		em.getTransaction().begin();
		
		try {
			DeviceDAO deviceDAO = new DeviceDAO(em);

			List<Device> deviceList = deviceDAO.getDeviceList();

			LogDAO logDAO = new LogDAO(em);

			List<Log> logList = logDAO.getLogList();

			System.out.println(logList.size());
			System.out.println(deviceList.size());

			MailConfigDAO mcDAO = new MailConfigDAO(em);

			MailConfig mc = mcDAO.getMailConfig();

			// A missing configuration is replaced by a new one that has only a server address set.
			if (mc == null) {
				System.out.println("no config find");
				mc = new MailConfig();
				mc.setMailServerAddr("test address");
				mcDAO.setMailConfig(mc);

			} else {
				System.out.println("server address is "
						+ mc.getMailServerAddr());
			}

			// commit the transaction
			em.getTransaction().commit();
			System.out.println("edit completed");
		} catch (Exception e) {
			e.printStackTrace();
			em.getTransaction().rollback();
		} finally{
			// The EntityManager is closed before the manager that supplied its factory is shut
			// down.
			em.close();
			DatabaseManager.getInstance().closeManager();
		}

	}
}
