/*
 * Base class for the DAOs. It wraps one EntityManager given by the caller and offers persist,
 * remove, merge and find on it, quietly skipping a null object for the first three. It begins no
 * transaction, so callers set transaction limits and call close.
 */
package com.jaltatia.hipap.server.db.DAO;

import javax.persistence.EntityManager;

/**
 * The abstract class is used to handle entity manager
 *
 */

public class AbstractEntityManager {
	
	protected EntityManager em;	
	
	public AbstractEntityManager(EntityManager em) {
		this.em = em;
	}
	
	
	public void add(Object obj) throws Exception{
		if (obj != null) em.persist(obj);
	}

	public void remove(Object obj) throws Exception{
		if (obj != null) em.remove(obj);
	}
	
	public void merge(Object obj) throws Exception{
		if (obj != null) em.merge(obj);
	}
	
	public <T> T find(Class<T> clazz, Long id) throws Exception{
		return em.find(clazz, id);
	}

	
	/**
	 * Closes only a manager that is present and open, so calling close twice does nothing the
	 * second time.
	 */
	public void close() {
		if (null != em && em.isOpen()) {
			em.close();
		}
	}
}
