/*
 * Creates one sample Device with fixed values and saves it through DeviceDAO within a single
 * transaction on an EntityManager from the "entityManager" persistence unit. It then closes the
 * DAO and the factory. If add or commit throws, the stack trace is printed and both closes still
 * run.
 */
package com.jaltatia.hipap.server.db.test;

import com.jaltatia.hipap.server.db.DAO.DeviceDAO;
import com.jaltatia.hipap.server.db.model.Device;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class addDevice {
	public static void main(String[] args) {
		Device d = new Device();
		d.setDeviceName("Test Device");
		d.setMacAddress("11-1-1-1-1-1");
		d.setIpAddress("192.168.1.1");
		d.setLongitude("114.00238");
		d.setLatitude("22.544269");
		d.setWebUIPort(80);
		d.setManage_protocol((byte) 1);
		
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("entityManager");
		EntityManager em = emf.createEntityManager();
		DeviceDAO dao = new DeviceDAO(em);
		
		try {
			// The transaction must begin before dao.add and commit after it, so that the insert is
			// written to the database.
			em.getTransaction().begin();
			dao.add(d);
			em.getTransaction().commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		dao.close();
		emf.close();
	}
}
