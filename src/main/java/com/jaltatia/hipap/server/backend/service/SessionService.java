package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.db.model.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Log in and session management
 * 
 * 
 */
public class SessionService {
    /**
     * Compared with elapsed milliseconds, so a session lasts 6,000,000 ms = 6,000 s = 100 minutes
     * after its last successful isValid check.
     */
    static final int EXPIRE_TIME = 6000000;
    /**
     * Both maps are keyed by the same credential and must gain and lose keys together; every
     * method that touches both is synchronized on the class.
     */
    private static Map<String, Calendar> sessionTime = new HashMap<String, Calendar>(); // The last access time for each session credential.
    private static Map<String, User> sessionUser = new HashMap<String, User>(); // The user for each session credential.

    /**
     * Remove the specified credential as well as its information in cache.
     * 
     * @param credential
     */
    private static void removeCredential(String credential) {
        sessionTime.remove(credential);
        sessionUser.remove(credential);
    }

    /**
     * Update the specified credential's last access time.
     * 
     * @param credential
     */
    private static void updateCredential(String credential) {
        sessionTime.put(credential, Calendar.getInstance());
    }

    /**
     * Get a User from cache.
     * 
     * @param credential
     *            The credential of this valid user.
     * @return The user this credential represents. Or null if not a valid
     *         credential.
     */
    public static synchronized User getUser(String credential) {
        // Only the presence of an access time is checked, not its age, so an expired credential
        // still returns its user until isValid or a removal drops the entry.
        Calendar lastTime = sessionTime.get(credential);
        if (lastTime == null)
            return null;
        return sessionUser.get(credential);
    }

    /**
     * Judge whether a session with such credential is valid.
     * 
     * @param credential
     * @return True if it is a sign of an online user.
     */
    public static synchronized boolean isValid(String credential) {
        // Expiry slides: each successful check restores the full 100 minutes.
        Calendar lastTime = sessionTime.get(credential);
        if (lastTime == null)
            return false;
        Calendar rightnow = Calendar.getInstance();

        // A negative elapsed time, from a clock set backwards, counts as invalid, and so does a
        // time entry that has no user.
        if (rightnow.getTimeInMillis() - lastTime.getTimeInMillis() < EXPIRE_TIME && rightnow.getTimeInMillis() - lastTime.getTimeInMillis() >= 0
                && sessionUser.get(credential) != null) {
            updateCredential(credential);
            return true;
        } else {
            // An invalid credential is dropped from both maps here, so a later getUser returns
            // null.
            removeCredential(credential);
            return false;
        }
    }

    /**
     * Judge whether a session with such credential is valid.
     * 
     * @param credential
     * @return True if it is a sign of an online user.
     */
    private static synchronized boolean isValidWithoutUpdate(String credential) {
        // Same rule as isValid, but nothing is refreshed or removed. getValidUsers needs this
        // because removing entries while it iterates sessionTime would break its iterator.
        Calendar lastTime = sessionTime.get(credential);
        if (lastTime == null)
            return false;
        Calendar rightnow = Calendar.getInstance();

        if (rightnow.getTimeInMillis() - lastTime.getTimeInMillis() < EXPIRE_TIME && rightnow.getTimeInMillis() - lastTime.getTimeInMillis() >= 0
                && sessionUser.get(credential) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get a list of valid users.
     * 
     * @return
     */
    public static synchronized ArrayList<User> getValidUsers() {
        ArrayList<User> users = new ArrayList<User>();
        Iterator<Map.Entry<String, Calendar>> it = sessionTime.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Calendar> pair = it.next();
            // Listing users does not extend their sessions. Expired entries stay in the maps.
            if (SessionService.isValidWithoutUpdate(pair.getKey())) {
                users.add(SessionService.sessionUser.get(pair.getKey()));
            }
        }
        return users;
    }

    /**
     * This method should be called after validating username and password and
     * before respond.
     * 
     * @param user
     * @return A credential as a sign of online status, or null if the user is
     *         already logged in.
     */
    public static synchronized String login(User user) {
        // This is a linear scan that depends on User equality. A user who already has any entry,
        // even an expired one not yet removed, gets null here.
        if (sessionUser.containsValue(user)) {
            return null;
        }
        String credential = UUID.randomUUID().toString();
        // The credential is also stored on the User object, besides the map key.
        user.setCredential(credential);
        sessionUser.put(credential, user);
        sessionTime.put(credential, Calendar.getInstance());
        return credential;
    }

    public static synchronized void logout(String credential) {
        // An expired credential is removed too, inside isValid, so after this call the credential
        // is gone either way.
        if (isValid(credential)) {
            sessionTime.remove(credential);
            sessionUser.remove(credential);
        }
    }

    /**
     * kick user whose credential starts with sessionCandidate
     */
    public static synchronized void kick(String sessionCandidate) {
        Iterator<String> sessionItor = sessionTime.keySet().iterator();
        while (sessionItor.hasNext()) {
            String session = sessionItor.next();
            // Matching is by prefix, so an empty candidate kicks every session.
            if (session.startsWith(sessionCandidate)) {
                // Removing through the iterator avoids a ConcurrentModificationException on
                // sessionTime.
                sessionItor.remove();
                sessionUser.remove(session);
            }
        }
    }

    /**
     * Kill the user session
     * 
     * @param userID
     */
    public static synchronized void killSessionByUserID(Long userID) {

        String credentialToKill = null;
        Set<String> keyset = sessionUser.keySet();
        // If several credentials belong to the same user ID, only the last one found is logged
        // out.
        for (String credential : keyset) {
            if (sessionUser.get(credential).getUserID().equals(userID)) {
                credentialToKill = credential;
            }
        }
        if (credentialToKill != null)
            SessionService.logout(credentialToKill);
    }

    public static synchronized void clearAllSession() {
        sessionTime.clear();
        sessionUser.clear();
    }
}
