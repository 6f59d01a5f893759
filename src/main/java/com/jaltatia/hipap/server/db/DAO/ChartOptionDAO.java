/*
 * Reads and writes chart options keyed by device ID through the inherited EntityManager.
 */
package com.jaltatia.hipap.server.db.DAO;

import com.jaltatia.hipap.server.db.model.ChartOption;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

public class ChartOptionDAO extends AbstractEntityManager{

	public ChartOptionDAO(EntityManager em) {
		super(em);	
	}
	
	public void editChartOption(ChartOption chartOption) throws Exception{
		Long deviceID = chartOption.getDeviceID();
		// If a row for this device exists, only its options are copied from the argument and
		// merged, so the stored row keeps its own identity. Otherwise the argument is merged as a
		// new entry.
		ChartOption candidate = getChartOptionByDeviceID(deviceID);
		if(candidate != null){
			candidate.setCharOptions(chartOption.getCharOptions());
		merge(candidate);
		}
		else
			merge(chartOption);
	}
	
	public ChartOption getChartOptionByDeviceID(Long deviceID){
		String sql = "select c from ChartOption c where c.deviceID = :deviceID";
		ChartOption chartOption = null;
		try{	
			chartOption = (ChartOption)em.createQuery(sql).setParameter("deviceID", deviceID).getSingleResult();
		}catch(NoResultException nre){
			chartOption = null;
		}
		
		return chartOption;
	}

}
