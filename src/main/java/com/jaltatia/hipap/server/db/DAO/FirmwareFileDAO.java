/*
 * Deletes and edits FirmwareFile rows by ID. Both return quietly when no row has the given ID.
 */
package com.jaltatia.hipap.server.db.DAO;

import com.jaltatia.hipap.server.db.model.FirmwareFile;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareFileDAO extends AbstractEntityManager{
	Logger logger = LoggerFactory.getLogger(FirmwareFileDAO.class);

	public FirmwareFileDAO(EntityManager em) {
		super(em);	
	}
	
	public void deleteFirmwareFile(Long firmwareFileID) throws Exception{
		FirmwareFile fffound = em.find(FirmwareFile.class, firmwareFileID);
		if(null == fffound) return;
		remove(fffound);
    }
	
	public void editFirmwareFile(FirmwareFile firmwareFile) throws Exception{
		FirmwareFile fffound = em.find(FirmwareFile.class, firmwareFile.getFirmwareFileID());
		if(null == fffound) return;
		// Merges the caller's object whole, so every field it carries replaces the stored one.
		merge(firmwareFile);
	}	
}
