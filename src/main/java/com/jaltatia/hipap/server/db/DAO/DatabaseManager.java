/*
 * Holds the process-wide JPA EntityManagerFactory built from the persistence unit named
 * "entityManager", plus a list where callers can register EntityManagers. closeManager closes each
 * open manager in the list, empties it, closes the factory and drops the singleton, so the next
 * getInstance starts over.
 */
package com.jaltatia.hipap.server.db.DAO;

import java.util.ArrayList;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class DatabaseManager {
	private EntityManagerFactory emf;
	private ArrayList<EntityManager> em_list;
	
	private static DatabaseManager dbManager;
	
	public static synchronized DatabaseManager getInstance(){
		if(null == dbManager) dbManager = new DatabaseManager();
		return dbManager;
	}
	
	public DatabaseManager(){
		if (emf == null) {
			emf = Persistence.createEntityManagerFactory("entityManager");
		 }
		em_list = new ArrayList<EntityManager>();
	}
	
	public void closeManager(){
		for(EntityManager em:em_list){
			 if (null != em && em.isOpen()) {
				 em.close(); 
			 }
		}
		em_list.clear();
		
		if (null != emf && emf.isOpen()) {
			 emf.close();
			 emf = null;
			 
		 }
		dbManager = null;
	}
	
	public EntityManagerFactory getEntityManagerFactory(){
		// Builds the factory again if it was closed or cleared, so callers always get an open
		// factory.
		if (emf == null || !emf.isOpen()) {
			emf = Persistence.createEntityManagerFactory("entityManager");
		 }
		return emf;
	}
	
	public ArrayList<EntityManager> getEntityManagerList(){
		if(em_list == null)em_list = new ArrayList<EntityManager>();
		return em_list;
	}
	

}
