/*
 * Exposes the stored event list and applies batch "check" and "delete" operations to events
 * through EventDAO, returning the reloaded list after each batch. The batch methods first call
 * getEventIDList, which reads "DATA.eventIDList" from the inherited request jso and rejects a
 * missing, malformed or empty list before any DAO call. They then act on each ID in request order
 * and pass the refreshed list to fillResult. Any DAO failure becomes a DatabaseException carrying
 * the same message key.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.db.DAO.EventDAO;
import com.jaltatia.hipap.server.db.model.Event;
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

public class EventService extends AbstractService {

  Logger logger = LoggerFactory.getLogger(EventService.class);

  private Event event;

  // DAO used to access the database
  private EventDAO eventDAO;

  public EventService(JSONObject jso, EntityManager em) {
    super(jso);
    event = new Event();
    eventDAO = new EventDAO(em);
  }

  /**
   * Converts each Event from EventDAO into a JSON object by its bean properties; exceptions
   * propagate, and the public callers wrap them.
   */
  public JSONArray getEventList() throws Exception {
    List<Event> eventList = eventDAO.getEventList();
    return JSONArray.fromObject(eventList);
  }

  public JSONObject getEventListJso() throws DatabaseException {
    try {
      return fillResult(getEventList());
    } catch (Exception e) {
      e.printStackTrace();
      throw new DatabaseException("ALERT_HANDLER.ALERT_DAO_ERR");
    }
  }

  /**
   * IDs are handled one at a time, so if one checkEvent call throws, the calls for earlier IDs
   * have already been made and the whole request is reported as a DatabaseException.
   */
  public JSONObject checkEvent()
      throws InvalidInputException, DatabaseException, LogicException {
    ArrayList<Long> eventIDList = getEventIDList();
    try {
      for (int i = 0; i < eventIDList.size(); i++) {
        eventDAO.checkEvent(eventIDList.get(i));
        logger.info("check alert , which id = " + eventIDList.get(i));
      }
      return fillResult(getEventList());
    } catch (Exception e) {
      e.printStackTrace();
      throw new DatabaseException("ALERT_HANDLER.ALERT_DAO_ERR");
    }
  }

  public JSONObject deleteEvent()
      throws InvalidInputException, LogicException, DatabaseException {
    ArrayList<Long> eventIDList = getEventIDList();
    try {
      for (int i = 0; i < eventIDList.size(); i++) {
        eventDAO.deleteEvent(eventIDList.get(i));
        logger.info("Delete alert , which id = " + eventIDList.get(i));
      }
      return fillResult(getEventList());
    } catch (Exception e) {
      e.printStackTrace();
      throw new DatabaseException("ALERT_HANDLER.ALERT_DAO_ERR");
    }
  }

  /**
   * Missing "DATA", a missing key or a non-numeric entry becomes InvalidInputException. An empty
   * but well-formed array becomes LogicException, which is why the emptiness test sits after the
   * try. For example, {"DATA":{"eventIDList":[3,7]}} yields [3, 7].
   */
  private ArrayList<Long> getEventIDList()
      throws InvalidInputException, LogicException {
    ArrayList<Long> eventIDList = new ArrayList<Long>();
    try {
      JSONArray js_list = jso.getJSONObject("DATA").getJSONArray("eventIDList");
      for (int i = 0; i < js_list.size(); i++) {
        // Inserting at index i is the same as appending, because the list grows by exactly one on
        // each pass.
        eventIDList.add(i, js_list.getLong(i));
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new InvalidInputException();
    }
    if (eventIDList.isEmpty()) {
      throw new LogicException(RL.get("ALERT_HANDLER.ID_LIST_EMPTY"));
    }
    return eventIDList;
  }

}
