/*
 * Looks up, edits and deletes device groups. main is a standalone seeding run that inserts four
 * AUTO groups with fixed UUIDs in one transaction.
 */
package com.jaltatia.hipap.server.db.DAO;

import com.jaltatia.hipap.server.db.model.DeviceGroup;
import com.jaltatia.hipap.server.db.model.GroupType;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;
import javax.persistence.Persistence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceGroupDAO extends AbstractEntityManager{
	Logger logger = LoggerFactory.getLogger(DeviceGroupDAO.class);

	public DeviceGroupDAO(EntityManager em) {
		super(em);	
	}
	
	public DeviceGroup findByUUID(String uuid) throws Exception{
		DeviceGroup deviceGroup = null;
		try{
			// A missing UUID yields null instead of NoResultException.
			deviceGroup = (DeviceGroup) em.createQuery("select dg from DeviceGroup dg where uuid = :uuid").setParameter("uuid", uuid).getSingleResult();
		}catch(NoResultException nre){
			deviceGroup = null;
		}
		
		return deviceGroup;
	}
	
	public void deleteDeviceGroup(Long deviceGroupID) throws Exception{
		DeviceGroup dgfound = em.find(DeviceGroup.class, deviceGroupID);
		if(null == dgfound) return;
		this.remove(dgfound);
    }
	
	public void editDeviceGroup(DeviceGroup deviceGroup) throws Exception{
		DeviceGroup dgfound = em.find(DeviceGroup.class, deviceGroup.getDeviceGroupID());
		if(null == dgfound) return;
		// Merges the caller's object, not the loaded one, so every field of the argument replaces
		// the stored values. The lookup only skips IDs that do not exist.
		this.merge(deviceGroup);
	}
	
	public static void main(String[] args){

		EntityManagerFactory emf = Persistence.createEntityManagerFactory("entityManager");
		EntityManager em = emf.createEntityManager();
		DeviceGroupDAO dDAO = new DeviceGroupDAO(em);
		try{			
		em.getTransaction().begin();
		DeviceGroup dg = new DeviceGroup();
		dg.setDeviceGroupName("Auto");
		dg.setGroupType(GroupType.AUTO);
		dg.setUuid("bad534dd-faf5-4ab9-ae20-7410fe68e119");
		dDAO.add(dg);
		
		DeviceGroup dg2 = new DeviceGroup();
		dg2.setDeviceGroupName("All");
		dg2.setGroupType(GroupType.AUTO);
		dg2.setUuid("a07349ee-3c58-4ba1-baea-16749717f60b");
		dDAO.add(dg2);
		
		DeviceGroup dg3 = new DeviceGroup();
		dg3.setDeviceGroupName("Managed");
		dg3.setGroupType(GroupType.AUTO);
		dg3.setUuid("81123ac7-5ba0-4d59-b27b-e63ecf10feaf");
		dDAO.add(dg3);
		
		DeviceGroup dg4 = new DeviceGroup();
		dg4.setDeviceGroupName("UnManaged");
		dg4.setGroupType(GroupType.AUTO);
		dg4.setUuid("c8c2c509-7875-4aea-bc7b-655b1f2d5d35");
		dDAO.add(dg4);
		// Commit is reached only if all four adds succeed. Any exception jumps to the print.
		em.getTransaction().commit();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
		// Closes the EntityManager and its factory whether or not an add failed.
		dDAO.close();
		emf.close();
		}
	}
}
