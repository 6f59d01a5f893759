/*
 * Reads, edits, marks and deletes Event rows through the inherited EntityManager. Each change
 * first looks the event up by ID and returns quietly when it is absent.
 */
package com.jaltatia.hipap.server.db.DAO;

import com.jaltatia.hipap.server.db.model.Event;
import com.jaltatia.hipap.server.db.model.EventState;

import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDAO extends AbstractEntityManager{
	Logger logger = LoggerFactory.getLogger(EventDAO.class);

	public EventDAO(EntityManager em) {
		super(em);	
	}
	
	public void deleteEvent(Long eventID) throws Exception{
		Event efound = em.find(Event.class, eventID);
		if(null == efound) return;
	    remove(efound);
    }
	
	public void editEvent(Event event) throws Exception{
		Event efound = em.find(Event.class, event.getEventID());
		if(null == efound) return;
		// Merges the caller's object whole, so all its fields, nulls included, overwrite the
		// stored event.
		merge(event);
	}
	
	public void checkEvent(Long eventID) throws Exception{
		Event efound = em.find(Event.class, eventID);
		if(null == efound) return;
		// The state is changed on the loaded entity, so only eventState changes.
		efound.setEventState(EventState.CHECKED);
		merge(efound);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<Event> getEventList() throws Exception{
		List<Event> eventList = null;
		eventList = em.createQuery("select a from Event a").getResultList();
		logger.debug(eventList.size() + " event(s) found");
		return eventList;
	}
}
