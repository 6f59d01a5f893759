package com.jaltatia.hipap.server.db.DAO;

import com.jaltatia.hipap.server.db.model.ServerConfig;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implements of the DB access functions of the ServerConfig
 * 
 * 
 */
public class ServerConfigDAO extends AbstractEntityManager {
	/**
	 * The server config is kept as a single row with this ID. getServerConfig returns null when
	 * that row is absent.
	 */
	private static final long DEFAULT_SERVER_CONFIG_ID = 1L;

	Logger logger = LoggerFactory.getLogger(ServerConfigDAO.class);

	public ServerConfigDAO(EntityManager em) {
		super(em);

	}

	/**
	 * get the server config from DB
	 * 
	 * @return
	 * @throws Exception
	 */
	public ServerConfig getServerConfig() throws Exception {

		return em.find(ServerConfig.class,
				DEFAULT_SERVER_CONFIG_ID);
	}

	/**
	 * update the server config to DB
	 * 
	 * @param serverConfig
	 * @throws Exception
	 */
	public void setServerConfig(ServerConfig serverConfig) throws Exception {

		// No existence check is made, and the given object is merged as it is.
		merge(serverConfig);

	}
}
