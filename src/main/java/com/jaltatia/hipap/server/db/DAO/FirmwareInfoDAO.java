package com.jaltatia.hipap.server.db.DAO;

import com.jaltatia.hipap.server.db.model.FirmwareInfo;

import java.io.File;
import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implementations of DB access functions of FirmwareInfo
 *
 */
public class FirmwareInfoDAO extends AbstractEntityManager {

	Logger logger = LoggerFactory.getLogger(FirmwareInfoDAO.class);

	public FirmwareInfoDAO(EntityManager em) {
		super(em);
	}

	/**
	 * delete the firmware info from DB.
	 * 
	 * @param firmwareInfoID
	 * @throws Exception
	 */
	public void deleteFirmwareInfo(Long firmwareInfoID) throws Exception {

		// Deletes the firmware file on disk before the DB row. An unknown ID returns without
		// touching either. A null or empty path skips the file step, so a row with no file can
		// still be removed.
		FirmwareInfo fifound = em.find(FirmwareInfo.class, firmwareInfoID);
		if (null == fifound) {
			return;
		}
		String filePath = fifound.getFirmwareFilePath();
		if (null != filePath && filePath.length() > 0) {
			deleteFirmwareFile(filePath);
		}
		remove(fifound);
	}

	/**
	 * edit the firmware info.
	 * 
	 * @param firmwareInfo
	 * @throws Exception
	 */
	public void editFirmwareInfo(FirmwareInfo firmwareInfo)
			throws Exception {

		// An ID with no stored row returns without calling merge, so this only edits firmware that
		// already exists.
		FirmwareInfo fifound = em.find(FirmwareInfo.class,
				firmwareInfo.getFirmwareInfoID());
		if (null == fifound) {
			return;
		}
		merge(firmwareInfo);
	}

	/**
	 * get the firmware info list.
	 * 
	 * @throws Exception
	 */
	public List<FirmwareInfo> getFirmwareInfoList() throws Exception {

		List<FirmwareInfo> firmwareList = null;

		// Returns every firmware row, active or not, in no set order.
		firmwareList = em.createQuery("select f from FirmwareInfo f ")
				.getResultList();
		logger.debug(firmwareList.size() + " firmwareInfo(s) found");
		return firmwareList;
	}

	/**
	 * set the specify firmware to active.
	 * 
	 * @param firmwareInfoID
	 * @throws Exception
	 */
	public void setFirmwareActivity(Long firmwareInfoID, boolean isActive)
			throws Exception {

		FirmwareInfo ffound = em.find(FirmwareInfo.class, firmwareInfoID);

		if (null == ffound)
			return;
		ffound.setIsActive(isActive);
		merge(ffound);
	}

	/**
	 * delete the firmware file from the disk.
	 * 
	 * @param filePath
	 */
	public void deleteFirmwareFile(String filePath) {
		File file = new File(filePath);
		// The isFile check keeps a path naming a directory from being deleted. The boolean result
		// of delete is not checked.
		if (file.exists() && file.isFile()) {
			file.delete();
		}
	}

}
