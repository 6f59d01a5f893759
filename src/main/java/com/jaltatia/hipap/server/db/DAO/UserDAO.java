package com.jaltatia.hipap.server.db.DAO;

import com.jaltatia.hipap.server.db.model.User;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * implements of the DB access functions of User table
 * 
 * 
 */
public class UserDAO extends AbstractEntityManager {

	Logger logger = LoggerFactory.getLogger(UserDAO.class);

	public UserDAO(EntityManager em) {
		super(em);
	}

	/**
	 * find the User with the given username.
	 * 
	 * @param username
	 * @return
	 */
	public User findUserByUsername(String username) throws Exception {

		User ufound = null;

		// With several rows for one username, the last in result order is returned. No match
		// returns null.
		Query query = em
				.createQuery("select u from User u where username = :username");

		query.setParameter("username", username);
		List<?> users = query.getResultList();
		logger.debug(users.size() + " user(s) found");
		for (Object m : users) {
			ufound = (User) m;
			logger.debug("find user , username = " + ufound.getUsername());
		}

		return ufound;

	}

	/**
	 * delete the user whose id is userID from the DB
	 * 
	 * @param userID
	 * @throws Exception
	 */
	public void deleteUser(Long userID) throws Exception {
		// get one user entity by find function
		User ufound = em.find(User.class, userID);

		// An unknown ID returns without change.
		if (null == ufound) {
			return;
		}

		remove(ufound);

	}

	/**
	 * edit the existed user
	 * 
	 * @param user
	 *            the user that need to edit, new information
	 * @throws Exception
	 */
	public void editUser(User user) throws Exception {
		// get one user entity by find function
		User ufound = em.find(User.class, user.getUserID());

		if (null == ufound) {
			return;
		}
		// Copies the stored login state onto the incoming user, so an edit does not change whether
		// the user is logged in; an edit without a password keeps the stored one.
		user.setLogined(ufound.isLogined());
		if (null == user.getPassword()) {
			user.setPassword(ufound.getPassword());
		}
		merge(user);
	}

	/**
	 * get all the user list in the DB
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<User> getUserList() throws Exception {

		List<User> userList = null;

		// Returns every user, in no set order.
		userList = em.createQuery("select u from User u").getResultList();
		logger.debug(userList.size() + " user(s) found");

		return userList;

	}

	/**
	 * the function is used to initial all user as "logout" state.
	 */
	public void initUserListStatus() {
		// Bulk update of all users. User instances already loaded in em keep their old logined
		// value, and executeUpdate needs an active transaction from the caller.
		Query query = em
				.createQuery("update User as u set u.logined = FALSE");
		query.executeUpdate();
	}
}
