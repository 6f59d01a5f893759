/*
 * Accepts a multipart firmware upload, checks the session credential and manager role, stores the
 * file under a random UUID name, validates it, and records its metadata in one JPA transaction.
 * handle drives the flow: handleUploadedFirmware writes and checks the file, then calls
 * addFirmwareInfo. addFirmwareInfo reads per-request fields (originalFileName, filePath, fileUUID,
 * firmwareCheck) that handleUploadedFirmware must set first. Outcomes are answered with a JSON
 * object naming the request and OK or ERROR, except authentication failure, which sends HTTP 401
 * with no body. The transaction commits after a successful response and rolls back when either
 * catch block runs.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.backend.service.LogService;
import com.jaltatia.hipap.server.backend.service.SessionService;
import com.jaltatia.hipap.server.backend.util.FirmwareCheck;
import com.jaltatia.hipap.server.db.DAO.DatabaseManager;
import com.jaltatia.hipap.server.db.DAO.FirmwareInfoDAO;
import com.jaltatia.hipap.server.db.DAO.GroupDAO;
import com.jaltatia.hipap.server.db.model.DeviceGroup;
import com.jaltatia.hipap.server.db.model.FirmwareInfo;
import com.jaltatia.hipap.server.db.model.Role;
import com.jaltatia.hipap.server.exception.LogicException;
import com.jaltatia.hipap.shareobject.FirmwareFileMessage;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.eclipse.jetty.server.Request;

public class FirmwareUploadHandler extends AbstractHandlerPlus {

	/**
	 * Parsed items up to 4096 bytes stay in memory; larger ones spill to the temp repository.
	 */
	private final int MAX_MEM_SIZE = 4096;
	/**
	 * 16 * 1024 * 1024 = 16,777,216 bytes, applied below as the cap on the whole request rather
	 * than on one file.
	 */
	private final int MAX_FILE_SIZE = 1024 * 1024 * 16;
	/**
	 * Appended to the working directory, so the spill directory becomes user.dir plus "/temp".
	 */
	private final String TEMP_FILE_PATH = "/temp";

	private FirmwareFileMessage firmwareFileMessage;

	/**
	 * Holds the parsed result of the current upload; addFirmwareInfo reads its hardware, version,
	 * build date, description, machine type and MD5 values.
	 */
	public FirmwareCheck firmwareCheck;

	private String fileName;
	private String originalFileName;
	private FirmwareInfo firmwareInfo = new FirmwareInfo();
	private FirmwareInfoDAO firmwareInfoDAO;
	private String fileUUID;
	private String filePath;
	private Long groupID;
	private LogService log;

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		JSONObject result = new JSONObject();
		JSONObject data = new JSONObject();

		// A fresh EntityManager for this request, closed in the finally block whichever path is
		// taken.
		em = DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
		em.getTransaction().begin();

		try {
			//Upload Settings
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);

			if (!isMultipart) {
				System.out.println("not a multipart request");

				result.put(Term.REQUEST, Term.UPLOAD_FIRMWARE);
				result.put(Term.RESPONSE, Term.ERROR);
				result.put(Term.ERR_MSG, "Not a multi-part request");
				returnHandler(baseRequest, response, result.toString());
				return;
			}

			DiskFileItemFactory factory = new DiskFileItemFactory();
			factory.setSizeThreshold(MAX_MEM_SIZE);

			File tempDir = new File(System.getProperty("user.dir") + TEMP_FILE_PATH);
			checkNCreateDir(tempDir);
			factory.setRepository(tempDir);

			//Upload
			ServletFileUpload upload = new ServletFileUpload(factory);

			/**
			 * Set upload dimension
			 */
			upload.setSizeMax(MAX_FILE_SIZE);

			// A request larger than MAX_FILE_SIZE makes parsing throw, and the generic catch
			// answers "Upload failed".
			List fileItems = upload.parseRequest(request);

			Iterator i = fileItems.iterator();
			FileItem firmwareFileItem = null, credentialFileItem = null;

			// Only the last non-form item is kept as the firmware and the last form field as the
			// credential; field names are not checked.
			while (i.hasNext()) {
				FileItem fi = (FileItem) i.next();
				if (!fi.isFormField()) {
					firmwareFileItem = fi;
				} else {
					credentialFileItem = fi;
				}
			}

			// Authenticate the credential
			try {
				// A request with no form field leaves credentialFileItem null, so this throws and
				// the client gets 401 just as for an invalid session.
				String credential = credentialFileItem.getString();
				if (SessionService.isValid(credential)) {
					user = SessionService.getUser(credential);

				} else {
					throw new Exception();
				}
			} catch (Exception e) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED); // Return HTTP 401 Unauthorized
				baseRequest.setHandled(true);
				return;
			}
			// A user without MANAGER authority gets the forbidden response before any file is
			// written.
			if (!userAuthorityValid(user, Role.MANAGER)) {
				returnForbidden(baseRequest, response);
				return;
			}

			// Writes, validates and records the firmware; a request with no file part fails here
			// and is reported as "Upload failed".
			handleUploadedFirmware(firmwareFileItem);

			/**
			 * Return result
			 */
			result.put(Term.REQUEST, Term.UPLOAD_FIRMWARE);
			result.put(Term.RESPONSE, Term.OK);
			returnHandler(baseRequest, response, result.toString());

			System.out.println("Upload completed");
			em.getTransaction().commit();

		} catch (LogicException le) {
			le.printStackTrace();
			// Logic errors carry their own message, such as "Invalid firmware" or the
			// duplicate-firmware key, back to the client.
			result.put(Term.REQUEST, Term.UPLOAD_FIRMWARE);
			result.put(Term.RESPONSE, Term.ERROR);
			result.put(Term.ERR_MSG, le.getMessage());

			returnHandler(baseRequest, response, result.toString());
			em.getTransaction().rollback();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any other failure, including parse and I/O errors, gets only a generic message.
			result.put(Term.REQUEST, Term.UPLOAD_FIRMWARE);
			result.put(Term.RESPONSE, Term.ERROR);
			result.put(Term.ERR_MSG, "Upload failed");

			returnHandler(baseRequest, response, result.toString());
			em.getTransaction().rollback();
		} finally {
			em.close();
		}
	}

	/**
	 * Creates the directory when absent; mkdir creates only the final level of the path.
	 */
	private void checkNCreateDir(File theDir) {
		if (!theDir.exists()) {
			boolean result = false;
			try {
				theDir.mkdir();
				result = true;
			} catch (SecurityException se) {
				throw se;
			}
			if (result) {
				System.out.println("DIR created");
			}
		}
	}

	/**
	 * Copies the checker's decoded fields and the stored file's path and UUID into firmwareInfo,
	 * marks it active, then persists it unless a stored record has the same MD5. It runs only
	 * after DecodeAndCheck succeeded, so firmwareCheck holds this file's values.
	 */
	private void addFirmwareInfo() throws Exception {

		firmwareInfo.setFirmwareFileName(originalFileName);

		firmwareInfo.setHardware(firmwareCheck.getStrHardwareVersionString());
		firmwareInfo.setVersion(firmwareCheck.getStrSoftVerString());
		firmwareInfo.setBuildDate(firmwareCheck.getStrBuiltDate());
		firmwareInfo.setDescription(firmwareCheck.getStrSupportListDesc());
		firmwareInfo.setMachineType(firmwareCheck.getStrMachineTypeString());


		Date uploadDate = new Date();
		firmwareInfo.setUploadDate(uploadDate);

		firmwareInfo.setUploader(user.getUsername());


		firmwareInfo.setMD5(firmwareCheck.getMd5());

		firmwareInfo.setFirmwareFilePath(filePath);
		firmwareInfo.setFirmwareFileUUID(fileUUID);
		firmwareInfo.setIsActive(true);

		firmwareInfoDAO = new FirmwareInfoDAO(em);

		//Check if duplicated firmware
		List<FirmwareInfo> firmwareInfoList = firmwareInfoDAO.getFirmwareInfoList();
		// Duplicates are found by MD5 alone across all stored records, so identical content under
		// another file name is still rejected, and the LogicException makes handle roll back.
		for (FirmwareInfo candidate : firmwareInfoList) {
			if (firmwareInfo.getMD5().equals(candidate.getMD5())) {
				throw new LogicException("FIRMWARE_INFO_HANDLER.DUPLICATED_FIRMWARE");
			}
		}

		firmwareInfoDAO.add(firmwareInfo);

	}

	/**
	 * Saves the item in the "FirmwareFile" directory under the working directory, named
	 * "FirmwareFile-" plus a random UUID, giving a path like FirmwareFile/FirmwareFile-<uuid>, so
	 * stored files never take the client's file name.
	 */
	private void handleUploadedFirmware(FileItem fi) throws Exception {
		String fieldName = fi.getFieldName();
		originalFileName = fi.getName();
		System.out.println("ORIGINAL_FILENAME" + originalFileName);
		String contentType = fi.getContentType();
		boolean isInMemory = fi.isInMemory();
		long sizeInBytes = fi.getSize();

		/**
		 * Save file
		 */
		File fileFolder = new File("FirmwareFile");

		if (!fileFolder.exists()) {
			fileFolder.mkdir();
		}

		fileUUID = UUID.randomUUID().toString();
		fileName = "FirmwareFile-" + fileUUID;
		filePath = fileFolder.getPath() + "/" + fileName;
		File firmwareFile = new File(filePath);

		if (!firmwareFile.exists()) {
			firmwareFile.createNewFile();
		}

		fi.write(firmwareFile);		

		// Parses the stored file; if it fails the check, the file is deleted and "Invalid
		// firmware" is thrown before any record is added.
		firmwareCheck = new FirmwareCheck(firmwareFile.toString());
		
		if (!firmwareCheck.DecodeAndCheck()) {
			if (firmwareFile.exists() && firmwareFile.isFile()) {
				firmwareFile.delete();
			}

			throw new LogicException("Invalid firmware");
		}

		addFirmwareInfo();
	}

	/**
	 * Appends this firmware's ID to the group's "firmwareIDList" JSON, using the group ID from
	 * firmwareFileMessage. When the group's JSON string does not start with "{", a new list is
	 * created. A group that is not found is ignored, and errors are only printed.
	 */
	private void addFirmwareToGroup() {
		long groupID = firmwareFileMessage.getGroupID();

		//To validate groupID
		GroupDAO groupDAO = new GroupDAO(em);

		try {
			DeviceGroup gfound = groupDAO.find(DeviceGroup.class, groupID);

			if (gfound == null) {
				return;
			} else { //group exists!
				if (gfound.getJsonString().startsWith("{")) { //Group not empty
					JSONObject groupJson = JSONObject.fromObject(gfound.getJsonString());
					// Skips the append when the ID is already listed, so repeated calls leave a
					// single entry.
					if (!groupJson.getJSONArray("firmwareIDList").contains(firmwareInfo.getFirmwareInfoID())) {
						//firmwareInfo is not belong to group
						groupJson.getJSONArray("firmwareIDList").add(firmwareInfo.getFirmwareInfoID());
						gfound.setJsonString(groupJson.toString());
						groupDAO.merge(gfound);
					}
				} else { // group empty
					JSONObject groupJson = new JSONObject();
					JSONArray firmwareIDList = new JSONArray();
					firmwareIDList.add(firmwareInfo.getFirmwareInfoID());
					groupJson.put("firmwareIDList", firmwareIDList);
					gfound.setJsonString(groupJson.toString());
					groupDAO.merge(gfound);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
