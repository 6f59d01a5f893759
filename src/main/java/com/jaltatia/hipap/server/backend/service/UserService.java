/*
 * Handles user account requests carried in a JSON request: login, logout, listing, adding,
 * deleting and editing users, and reading or editing the caller's own profile. Each public method
 * reads fields from jso (the request object held by AbstractService), works through a UserDAO
 * bound to the shared EntityManager, records messages through LogService and SLF4J, and wraps its
 * answer with fillResult. The user field holds the account being acted on: login fills it, the
 * three-argument constructor supplies it, and addUser and editUser replace it with a new User
 * built from the request. Several methods replace jso with its DATA sub-object, so an instance
 * serves a single request. Session state lives in SessionService: login creates a credential,
 * logout and deleteUser end sessions, and getUserListJso asks it who is logged in.
 */
package com.jaltatia.hipap.server.backend.service;

import com.jaltatia.hipap.server.backend.util.AES;
import org.mindrot.jbcrypt.BCrypt;
import com.jaltatia.hipap.server.backend.webhandler.Term;
import com.jaltatia.hipap.server.db.DAO.DatabaseManager;
import com.jaltatia.hipap.server.db.DAO.UserDAO;
import com.jaltatia.hipap.server.db.model.Role;
import com.jaltatia.hipap.server.db.model.User;
import com.jaltatia.hipap.server.exception.DatabaseException;
import com.jaltatia.hipap.server.exception.InvalidInputException;
import com.jaltatia.hipap.server.exception.LogicException;

import java.util.List;

import javax.persistence.EntityManager;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserService extends AbstractService {

    private static final Logger logger = LoggerFactory.getLogger(UserService.class);

    /**
     * Account the current request acts on; it stays null with the two-argument constructor until
     * login, addUser or editUser sets it, while logout, getMyProfile and editMyProfile dereference
     * it directly.
     */
    private User    user;
    private UserDAO userDAO;
    private LogService log;
    private EntityManager em;

    /**
     * For requests made before a user is known, such as login or adding a user.
     */
    public UserService(JSONObject jso, EntityManager em) {
        super(jso);
        this.em = em;
        this.userDAO = new UserDAO(em);
        this.log = new LogService();
    }

    public UserService(JSONObject jso, EntityManager em, User user) {
        super(jso);
        this.em = em;
        this.userDAO = new UserDAO(em);
        this.user = user;
        this.log = new LogService();
    }
    
    /**
     * Missing username or password becomes InvalidInputException. After that, the lookup, the
     * existence check and the password check must all pass before any user state changes or a
     * session is created.
     */
    public JSONObject login() throws Exception {
        String username, password;
        try {
            username = jso.getString("username");
            password = jso.getString("password");
        } catch (Exception e) {
            e.printStackTrace();
            throw new InvalidInputException();
        }

        try {
            user = userDAO.findUserByUsername(username);
        } catch (Exception e) {
            e.printStackTrace();
            String msg = RL.get("USER_HANDLER.ERROR.LOGIN_FAIL");
            log.error(msg);
            logger.info(msg);
            throw new DatabaseException("USER_HANDLER.USER_DAO_ERR");
        }

        if (null == user) {
            String msg = RL.get("USER_HANDLER.ERROR.LOGIN_FAIL_NOUSER") + username;
            log.error(msg);
            logger.info(msg);
            throw new LogicException("USER_HANDLER.USER_NOT_FIND");
        }

        // Throws on mismatch, so nothing below runs for a wrong password; for a non-BCrypt record
        // it also rewrites the stored password before returning.
        validatePassword(password);

        // Update user info
        user.setUserIP(jso.getString("userIP"));
        // userIP and userPort are required; a missing key makes json-lib throw here, before any
        // session exists. The port is read as an int and stored as text, e.g. 8080 becomes "8080".
        user.setUserPort(Integer.toString(jso.getInt("userPort")));

        // Generate session and credential
        String credential = SessionService.login(user);
        // The session credential already exists at this point, so a failing merge below raises
        // DatabaseException after SessionService.login has run.
        user.setLogined(true);
        
        try{
            userDAO.merge(user);
        }catch(Exception e){
            throw new DatabaseException("USER_HANDLER.USER_DAO_ERR");
        }
        
        String msg = RL.get("USER_HANDLER.EVENT.USERLOGIN_LOG1") + username + RL.get("USER_HANDLER.EVENT.USERLOGIN_LOG2");
        log.event(msg);
        JSONObject data = new JSONObject();
        data.put("credential", credential);
        data.put("role", user.getRole());
        return fillResult(data);
   }

    private void validatePassword(String password) throws Exception {
        String hashedPassword = user.getPassword();		
        // A stored value beginning with "$" is treated as a BCrypt hash; any other value takes the
        // AES-plus-SHA-1 path.
        if (hashedPassword.startsWith("$")) {
            if (!BCrypt.checkpw(password, user.getPassword())) {
                String msg = RL.get("USER_HANDLER.ERROR.LOGIN_FAIL_WRONGPASSWORD");
                log.error(msg);
                logger.info(msg);
                throw new LogicException("USER_HANDLER.USER_PASSWORD_ERR");
            }		
        } else {
            // Legacy stored password: compare SHA-1 of the decrypted value, then migrate to BCrypt
            String decryptPassword = decryptPasswordByAES(hashedPassword);
            // Matches only when the submitted string equals the 40-character lowercase hex SHA-1
            // of the decrypted stored value; unlike the BCrypt branch, this failure is not logged.
            if(!DigestUtils.sha1Hex(decryptPassword).equals(password)){
                throw new LogicException("USER_HANDLER.USER_PASSWORD_ERR");
            }
            // Stores a BCrypt hash of the submitted string, so the next login takes the BCrypt
            // branch and checks against that same string.
            update2Bcrypt(password);
        }
    }

    private void update2Bcrypt(String password) throws Exception {
        // gensalt with no argument uses jBCrypt's default cost; editUser persists the new hash.
        user.setPassword(BCrypt.hashpw(password, BCrypt.gensalt()));
        userDAO.editUser(user); 
    }

    public JSONObject logout() throws DatabaseException,LogicException {	
        // Read outside the try block, so a missing credential key surfaces as a JSON error rather
        // than DatabaseException.
        String credential = jso.getString(Term.CREDENTIAL.name());

        User ufound = null;
        try {
            // Reloads the row by the current user's ID instead of merging the field object, so
            // only the logged-in flag changes.
            ufound = userDAO.find(User.class, user.getUserID());
            if(ufound == null) {
                throw new LogicException("USER_HANDLER.USER_NOT_FIND");
            }
            ufound.setLogined(false);
            userDAO.merge(ufound);

            String msg = RL.get("USER_HANDLER.EVENT.USERLOGOUT_LOG1") + ufound.getUsername() + RL.get("USER_HANDLER.EVENT.USERLOGOUT_LOG2");
            log.event(msg);
            SessionService.logout(credential);

            return fillResult("USER_HANDLER.USER_LOGGED_OUT");
        }catch (LogicException le) {
            // Rethrown as is so a missing user is not turned into a logout failure by the generic
            // catch.
            throw le;
        }catch (Exception e) {
            logger.warn(e.toString(), e);
            throw new DatabaseException("USER_HANDLER.USER_LOGOUT_FAILED");
        }
    }


    /**
     * The logged-in flag in the output comes from live sessions, not from the stored column.
     * Example: users 1, 2 and 3 with only user 2 holding a valid session give logined true for 2
     * and false for 1 and 3.
     */
    public JSONObject getUserListJso() throws DatabaseException {
        try{
            List<User> userList = userDAO.getUserList();
            List<User> validUsers = SessionService.getValidUsers();
            
            // This loop variable shadows the user field inside the loop.
            for(User user : userList){
                Long userID = user.getUserID();
                
                boolean userLogedIn = false;
                for(User validUser : validUsers){
                    
                    // Compares Long values with equals; the nested loop costs users times sessions
                    // comparisons.
                    if(userID.equals(validUser.getUserID())){
                        userLogedIn = true;
                    }
                }
                if(userLogedIn){
                    user.setLogined(true);
                }else{
                    user.setLogined(false);
                }
            }
            
            return fillResult(JSONArray.fromObject(userList));
        }catch(Exception e){
            logger.warn(e.toString(), e);
            throw new DatabaseException("USER_HANDLER.USER_DAO_ERR");
        }
    }


    /**
     * Add new user
     */
    public JSONObject addUser() throws LogicException, DatabaseException, InvalidInputException {
        // Reads every field from DATA; a missing key raises JSONException, which becomes
        // InvalidInputException. The username must not already exist.
        User ufound = null;
        try{
            jso = jso.getJSONObject(Term.DATA.name());
            user = new User();
            user.setUsername(jso.getString("username"));
            // Only the BCrypt hash of the submitted password is kept on the entity.
            user.setPassword(BCrypt.hashpw(jso.getString("password"), BCrypt.gensalt()));
            user.setEmail(jso.getString("email"));
            user.setTelephone(jso.getString("telephone"));
            user.setNote(jso.getString("note"));
            user.setRole(Role.fromString(jso.getString("role")));
        }catch (JSONException je) {
            je.printStackTrace();
            String msg = RL.get("USER_HANDLER.ERROR.ADD_USER_FAILED_USERINFO_INVALID");
            log.error(msg);
            throw new InvalidInputException("USER_HANDLER.USER_ADD_ERR");
        }
        try{
            // Uniqueness is checked by username before insert; a duplicate raises LogicException,
            // which the first catch below rethrows unchanged.
            ufound = userDAO.findUserByUsername(user.getUsername());
            if( ufound != null ){
                String msg = RL.get("USER_HANDLER.USER_ADD_EXISTED") + user.getUsername();
                log.info(msg);
                logger.info(msg);
                throw new LogicException("USER_HANDLER.USER_ADD_EXISTED");
            }

            userDAO.add(user);
            String msg = RL.get("USER_HANDLER.EVENT.ADD_USER_SUCCESS_LOG1") + user.getUserID()
                    +	RL.get("USER_HANDLER.EVENT.ADD_USER_SUCCESS_LOG2") + user.getUsername();
            log.event(msg);
            logger.info(msg);
            // Returns the plain stored list from getUserList, without the session-based logged-in
            // flags.
            return fillResult(getUserList());
        }catch(LogicException le){
            throw le;
        }catch(Exception e){
            e.printStackTrace();
            String msg = RL.get("USER_HANDLER.ERROR.ADD_USER_FAILED_DB_ERROR");
            log.error(msg);
            throw new DatabaseException("USER_HANDLER.USER_DAO_ERR");
        }
    }

    /**
     * An empty userIDList raises a plain Exception with the resolved message. IDs are processed in
     * order, and ID 1 raises LogicException when reached, so for [5, 1, 7] user 5 is already
     * deleted and 7 is untouched.
     */
    public JSONObject deleteUser() throws Exception {
        int size = 0;
        /*
         *  delete user
         */

        jso = jso.getJSONObject(Term.DATA.name());
        JSONArray userID_list = jso.getJSONArray("userIDList");
        if(userID_list.isArray() == false || userID_list.isEmpty() == true){
            throw new Exception(RL.get("USER_HANDLER.ID_LIST_EMPTY"));
        }
        try{
            for(int i = 0; i < userID_list.size(); i++){
                Long userID = userID_list.getLong(i);
                if(userID == 1l){
                    throw new LogicException("USER_HANDLER.DELETE_ADMIN_FAILED");
                }
                userDAO.deleteUser(userID);
                // Ends the deleted user's sessions right after removal, so their credential stops
                // working.
                SessionService.killSessionByUserID(userID);
                String msg = RL.get("USER_HANDLER.INFO.DELETE_USER_SUCCESS") + userID_list.getLong(i);
                log.info(msg);
                logger.info(msg);
                size++;
            }
            return fillResult(getUserList());
        }catch(LogicException le){
            logger.warn(le.toString(), le);
            throw le;
        }catch(Exception e){
            logger.warn(e.toString(), e);
            String msg = RL.get("USER_HANDLER.ERROR.DELETE_USER_FAILED_DB_ERROR");
            log.error(msg);
            throw new DatabaseException(RL.get("USER_HANDLER.USER_DAO_ERR"));
        }
    }

    /**
     * Edit user. Reads from DATA:
     *     userID
     *     username
     *     role
     *     email
     *     telephone
     *     note
     *     password(optional)
     */
    public JSONObject editUser() throws Exception {
        /*
         * Package user object, prepare data
         */
        try{
            // Builds a fresh User from the request instead of loading the stored one. The password
            // is hashed and set only when present and non-empty.
            jso = jso.getJSONObject(Term.DATA.name());
            user = new User();
            user.setUserID(jso.getLong("userID"));
            user.setUsername(jso.getString("username"));
            user.setRole(Role.fromString(jso.getString("role")));
            user.setEmail(jso.getString("email"));
            user.setTelephone(jso.getString("telephone"));
            user.setNote(jso.getString("note"));
            if(jso.containsKey("password") && jso.getString("password").length() > 0){
                user.setPassword(BCrypt.hashpw(jso.getString("password"), BCrypt.gensalt()));
            }
        }catch(Exception e){
            logger.warn(e.toString(), e);
            // Any parse failure is logged, then rethrown as a bare Exception.
            throw new Exception();
        }
        // User 1 is always saved with the ADMIN role, whatever role the request sent.
        if(user.getUserID().equals(1L)){
            user.setRole(Role.ADMIN);
        }

        try{
            userDAO.editUser(user);
            String msg = RL.get("USER_HANDLER.INFO.EDIT_USER_SUCCESS_LOG1") + user.getUserID() + RL.get("USER_HANDLER.INFO.EDIT_USER_SUCCESS_LOG2") + user.getUsername();
            log.info(msg);
            logger.info(msg);
            return fillResult(getUserList());
        }catch(Exception e){
            logger.warn(e.toString(), e);
            throw new DatabaseException(RL.get("USER_HANDLER.USER_DAO_ERR"));
        }
    }

    public JSONObject getMyProfile() throws Exception {
        // Serializes the current user, then drops the password and session keys before returning.
        JSONObject result = JSONObject.fromObject(user);
        result.discard("password").discard("session").discard("session");
        return fillResult(result);
    }

    public JSONObject editMyProfile() throws Exception {
        try{
            jso = jso.getJSONObject(Term.DATA.name());
            // Email, telephone and note are required and always overwritten. The password changes
            // only when oldPassword is non-empty; then password must also be non-empty, and
            // oldPassword must match the stored BCrypt hash.
            user.setEmail(jso.getString("email"));
            user.setTelephone(jso.getString("telephone"));
            user.setNote(jso.getString("note"));
            if(jso.containsKey("oldPassword") && jso.getString("oldPassword").length() > 0){
                if(jso.containsKey("password") && jso.getString("password").length() > 0){
                    if(BCrypt.checkpw(jso.getString("oldPassword"), user.getPassword())){
                        user.setPassword(BCrypt.hashpw(jso.getString("password"), BCrypt.gensalt()));
                    }else{
                        throw new LogicException("MISC_HANDLER.OLD_PASSWORD_ERROR");
                    }
                }else{
                    throw new InvalidInputException();
                }
            }
        }catch(InvalidInputException iie){
            // Only InvalidInputException is caught here; LogicException and JSON errors propagate
            // unchanged.
            iie.printStackTrace();
            throw iie;
        }

        try{
            userDAO.editUser(user);
            String msg = RL.get("USER_HANDLER.INFO.EDIT_USER_SUCCESS_LOG1") + user.getUserID() + RL.get("USER_HANDLER.INFO.EDIT_USER_SUCCESS_LOG2") + user.getUsername();
            log.info(msg);
            logger.info(msg);
            return fillResult("Edit completed");
        }catch(Exception e){
            logger.warn(e.toString(), e);
            throw new DatabaseException("USER_HANDLER.USER_DAO_ERR");
        }
    }


    /**
     * Returns all users as a JSON array.
     */
    public JSONArray getUserList() throws Exception {
        // Returns the users as loaded by the DAO, with logined as stored.
        List<User> userList = userDAO.getUserList();
        return JSONArray.fromObject(userList);

    }

    /**
     * Releases the user DAO.
     */
    public void closeDAO() {
        // Call once the request is finished; the DAO wraps the EntityManager passed to the
        // constructor.
        userDAO.close();
    }

    /**
     * Stand-alone entry point that inserts an admin user through its own EntityManager. The
     * password is stored unhashed, so its first login takes the non-BCrypt path of
     * validatePassword, which then rehashes it.
     */
    public static void main(String[] args) {
        User u = new User();
        u.setEmail("admin@mail.example");
        u.setLogined(false);
        u.setNote("");
        u.setPassword("admin");
        u.setRole(Role.ADMIN);
        u.setTelephone("8888-8888");
        u.setUsername("admin");

        // Uses the DatabaseManager singleton's factory, independent of any request's
        // EntityManager.
        EntityManager em = DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
        UserDAO dao = new UserDAO(em);
        try{
            dao.add(u);
        }catch(Exception e){
            e.printStackTrace();
        }
        dao.close();
    }

    /**
     * If AES decryption throws, the failure is logged at debug level and the stored string is
     * returned unchanged, so the SHA-1 check then hashes the stored value itself.
     */
    private String decryptPasswordByAES(String password) {
        try {
            return new AES().decrypt(password);
        } catch (Exception e) {
            logger.debug(e.toString(), e);
            logger.debug("Failed to decryptPasswordByAES");
        }
        return password;
    }
}
