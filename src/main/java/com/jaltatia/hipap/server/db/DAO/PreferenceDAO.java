package com.jaltatia.hipap.server.db.DAO;

import com.jaltatia.hipap.server.db.model.Preference;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a implements of DB access functions of the Preference Table
 * 
 * 
 */
public class PreferenceDAO extends AbstractEntityManager {

	Logger logger = LoggerFactory.getLogger(PreferenceDAO.class);
	/**
	 * Preferences are kept as a single row with this ID.
	 */
	private static final long DEFAULT_PF_ID = 1L;

	public PreferenceDAO(EntityManager em) {
		super(em);
	}

	/**
	 * remove the preference with the given id from the database
	 * @param preferenceID
	 * @throws Exception
	 */
	public void deletePreference(Long preferenceID) throws Exception {
		// Removes the row with the given ID. An unknown ID returns without change.
		Preference pfound = find(Preference.class, preferenceID);

		if (null == pfound) {
			return;
		}

		remove(pfound);
	}

	/**
	 * Update preference info.
	 * 
	 * @param preference
	 *            : preference info
	 * @throws Exception
	 */
	public void setPreference(Preference preference) throws Exception {
		merge(preference);
	}

	/**
	 * Get preference from the database, or a new unsaved one if preference not
	 * found in database.
	 * 
	 * @return preference
	 * @throws Exception
	 */
	public Preference getPreference() throws Exception {
		// A missing row is logged at error level. The new Preference returned is not stored, so it
		// reaches the DB only if passed to setPreference.
		Preference pfound = find(Preference.class,
					DEFAULT_PF_ID);

		if (null == pfound) {
			// the preference is not found, return a new one
			logger.error("Not found the preference by the id = "
					+ DEFAULT_PF_ID);
			logger.info("create a new preference data");
			
			return new Preference();
		}

		return pfound;		

	}

	/**
	 * For test.
	 * @param args
	 */
	public static void main(String[] args) {
		// Standalone check that builds its own factory from the persistence unit "entityManager"
		// instead of using DatabaseManager.
		EntityManagerFactory emf = Persistence
				.createEntityManagerFactory("entityManager");
		EntityManager em = emf.createEntityManager();

		PreferenceDAO dDAO = new PreferenceDAO(em);
		Preference p = new Preference();

		try {

			em.getTransaction().begin();
			// Adds an empty Preference when row 1 is missing. Otherwise it overwrites that row's
			// mail server fields with sample values.
			Preference pFound = dDAO.find(Preference.class, DEFAULT_PF_ID);

			if (pFound == null) {
				dDAO.add(p);
				System.out.println("add one data");
			} else {

				pFound.setMailserver_addr("smtp.mail.example");
				pFound.setMailserver_port(25);
				pFound.setMailserver_username("user@mail.example");
				pFound.setMailserver_password("password");
				dDAO.merge(pFound);

				System.out.println("merge one data");
			}
			em.getTransaction().commit();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dDAO.close();
			emf.close();
		}

	}

}
