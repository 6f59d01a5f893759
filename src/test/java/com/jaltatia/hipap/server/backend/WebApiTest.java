/*
 * Drives the server's web API over HTTP with JSON requests and checks the answers. It covers
 * logins and sessions, user accounts and roles, the caller's own profile, the server location, the
 * log list and its spreadsheet download, firmware upload and management, and the page at the root.
 * One server is started for the class, and most calls go through server.call with the admin
 * credential fetched once in start(). Users one test adds stay in the shared database, so each
 * test uses usernames of its own. firmware() builds firmware images in memory with a correct or a
 * zeroed digest.
 */
package com.jaltatia.hipap.server.backend;

import static com.jaltatia.hipap.server.TestServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.hipap.server.TestServer;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import jxl.Workbook;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web API of the headless server, over HTTP: login, accounts, profile, server location, logs,
 * firmware and the page.
 */
public class WebApiTest {
    /**
     * Shared by all tests: started once in start() and closed in stop().
     */
    static TestServer server;
    /**
     * Admin credential for most calls; tests that need other roles log in their own users.
     */
    static String admin;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.started(9321);
        admin = server.credential("admin", "admin");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    static JSONObject call(String path, String credential, String request, Object data) throws Exception {
        return server.call(path, credential, request, data);
    }

    /** Adds a user and returns its ID. */
    static long addUser(String name, String password, String role) throws Exception {
        // Email, telephone and note get fixed values; only name, password and role vary.
        JSONObject data = JSONObject.fromObject("{email:'e@mail.example',telephone:'1',note:'n'}");
        data.put("username", name);
        // The password is sent as the SHA-1 hex of the plain text, while server.credential and
        // server.login take the plain text.
        data.put("password", DigestUtils.sha1Hex(password));
        data.put("role", role);
        JSONArray users = ok(call("/user/", admin, "ADD_USER", data)).getJSONArray("DATA");
        // ADD_USER answers with the full user list, so the new user is found by name; a name not
        // in the list fails the test.
        for (int i = 0; i < users.size(); i++) {
            if (users.getJSONObject(i).getString("username").equals(name)) {
                return users.getJSONObject(i).getLong("userID");
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    void loginGivesCredentialAndWrongPasswordIsRefused() throws Exception {
        // login returns the raw HTTP response, so its body is parsed here. A right password gives
        // the role in DATA; a wrong one or an unknown name gives an ERR_MSG.
        JSONObject good = JSONObject.fromObject(server.login("admin", "admin").body());
        assertEquals("ADMIN", good.getJSONObject("DATA").getString("role"));
        JSONObject wrong = JSONObject.fromObject(server.login("admin", "nope").body());
        assertEquals("USER_HANDLER.USER_PASSWORD_ERR", wrong.getString("ERR_MSG"));
        JSONObject unknown = JSONObject.fromObject(server.login("nobody", "x").body());
        assertEquals("USER_HANDLER.USER_NOT_FIND", unknown.getString("ERR_MSG"));
    }

    @Test
    void logoutEndsTheSessionAndHeartBeatNeedsOne() throws Exception {
        // A session of its own, so logging it out leaves the shared admin credential working.
        String c = server.credential("admin", "admin");
        ok(call("/misc/", c, "HEART_BEAT", null));
        ok(call("/misc/", c, "LOGOUT", null));
        // After LOGOUT the same credential is refused with 401, as an unknown one is.
        assertEquals(401, call("/misc/", c, "HEART_BEAT", null).getInt("HTTP"));
        assertEquals(401, call("/misc/", "no-such-credential", "HEART_BEAT", null).getInt("HTTP"));
    }

    @Test
    void badRequestsGet400() throws Exception {
        // An unknown request name gets 400 in the HTTP field, while a body that is not JSON gets
        // 400 as the response's status code.
        assertEquals(400, call("/misc/", admin, "NO_SUCH_REQUEST", null).getInt("HTTP"));
        assertEquals(400, server.post("/misc/", "not json").statusCode());
    }

    @Test
    void profileIsReadAndEditedWithPasswordChange() throws Exception {
        // A GUEST can read and edit its own profile.
        addUser("profiled", "old-pw", "GUEST");
        String c = server.credential("profiled", "old-pw");
        JSONObject profile = ok(call("/misc/", c, "GET_MY_PROFILE", null)).getJSONObject("DATA");
        assertEquals("profiled", profile.getString("username"));
        // The profile is answered without the password.
        assertFalse(profile.containsKey("password"));

        JSONObject edit = JSONObject.fromObject("{email:'new@mail.example',telephone:'22',note:'edited'}");
        // Old and new passwords are sent as SHA-1 hex, like ADD_USER's; a wrong old password
        // refuses the whole edit.
        edit.put("oldPassword", DigestUtils.sha1Hex("wrong"));
        edit.put("password", DigestUtils.sha1Hex("new-pw"));
        assertEquals("MISC_HANDLER.OLD_PASSWORD_ERROR",
                call("/misc/", c, "EDIT_MY_PROFILE", edit).getString("ERR_MSG"));
        edit.put("oldPassword", DigestUtils.sha1Hex("old-pw"));
        // The same edit with the right old password is taken, so the new email and password are
        // stored together.
        ok(call("/misc/", c, "EDIT_MY_PROFILE", edit));
        assertEquals("new@mail.example",
                ok(call("/misc/", c, "GET_MY_PROFILE", null)).getJSONObject("DATA").getString("email"));
        // The new password now gives a credential, and the old one is refused.
        assertTrue(server.login("profiled", "new-pw").body().contains("credential"));
        assertTrue(server.login("profiled", "old-pw").body().contains("USER_PASSWORD_ERR"));
    }

    @Test
    void serverLocationIsStoredAndValidated() throws Exception {
        // Coordinates are sent as strings and read back as numbers, e.g. '121.5' comes back as
        // 121.5.
        JSONObject place = JSONObject.fromObject("{longitude:'121.5',latitude:'25.25'}");
        ok(call("/misc/", admin, "EDIT_SERVER_LOCATION", place));
        JSONObject read = ok(call("/misc/", admin, "GET_SERVER_LOCATION", null)).getJSONObject("DATA");
        assertEquals(121.5, read.getDouble("longitude"));
        assertEquals(25.25, read.getDouble("latitude"));
        JSONObject outside = JSONObject.fromObject("{longitude:'181',latitude:'0'}");
        // A longitude of 181 is out of range and answered with 400.
        assertEquals(400, call("/misc/", admin, "EDIT_SERVER_LOCATION", outside).getInt("HTTP"));
    }

    @Test
    void mailConfigurationIsReadable() throws Exception {
        JSONObject cfg = ok(call("/misc/", admin, "GET_MAIL_CFG", null)).getJSONObject("DATA");
        // Expects the stored defaults: authType default and port 25.
        assertEquals("default", cfg.getString("authType"));
        assertEquals(25, cfg.getInt("mailServerPort"));
    }

    @Test
    void usersOfEachRoleAreAddedListedEditedAndDeleted() throws Exception {
        long adminID = addUser("second-admin", "a", "ADMIN");
        long managerID = addUser("manager1", "m", "MANAGER");
        addUser("guest1", "g", "GUEST");
        // A second guest1 is refused, whatever its other fields hold.
        JSONObject again = JSONObject.fromObject("{username:'guest1',password:'x',email:'',telephone:'',note:'',role:'GUEST'}");
        assertEquals("USER_HANDLER.USER_ADD_EXISTED", call("/user/", admin, "ADD_USER", again).getString("ERR_MSG"));
        String list = ok(call("/user/", admin, "GET_USER_LIST", null)).getJSONArray("DATA").toString();
        assertTrue(list.contains("\"manager1\"") && list.contains("\"second-admin\""), list);

        // an edit without a password keeps the old one
        JSONObject edit = JSONObject.fromObject("{username:'manager1',role:'MANAGER',email:'x@mail.example',telephone:'5',note:'moved'}");
        // The user is named by userID; the login below with the first password 'm' proves it was
        // kept.
        edit.put("userID", managerID);
        ok(call("/user/", admin, "EDIT_USER", edit));
        assertTrue(server.login("manager1", "m").body().contains("credential"));

        // The session of the admin to be deleted is opened first, so the heart beat after the
        // delete shows that the session ended with the user.
        String c = server.credential("second-admin", "a");
        JSONObject delete = new JSONObject();
        delete.put("userIDList", new long[] { adminID });
        ok(call("/user/", admin, "DELETE_USER", delete));
        assertEquals(401, call("/misc/", c, "HEART_BEAT", null).getInt("HTTP"));
        assertTrue(server.login("second-admin", "a").body().contains("USER_NOT_FIND"));
        // Deleting user ID 1 is refused with DELETE_ADMIN_FAILED.
        delete.put("userIDList", new long[] { 1 });
        assertEquals("USER_HANDLER.DELETE_ADMIN_FAILED", call("/user/", admin, "DELETE_USER", delete).getString("ERR_MSG"));
    }

    @Test
    void rolesLimitTheRequests() throws Exception {
        addUser("role-manager", "m", "MANAGER");
        addUser("role-guest", "g", "GUEST");
        String manager = server.credential("role-manager", "m");
        String guest = server.credential("role-guest", "g");
        JSONObject place = JSONObject.fromObject("{longitude:'1',latitude:'1'}");
        // A MANAGER can't list users but may edit the server location; a GUEST may read logs but
        // can't edit the location.
        assertEquals(403, call("/user/", manager, "GET_USER_LIST", null).getInt("HTTP"));
        assertEquals(403, call("/misc/", guest, "EDIT_SERVER_LOCATION", place).getInt("HTTP"));
        ok(call("/misc/", manager, "EDIT_SERVER_LOCATION", place));
        ok(call("/log/", guest, "GET_LOG_LIST", null));
        // Deleting logs is refused even to a MANAGER.
        assertEquals(403, call("/log/", manager, "DELETE_LOG", JSONObject.fromObject("{deleteType:'all'}")).getInt("HTTP"));
        // deleting tasks and uploading firmware need MANAGER, as the other schedule and firmware changes do
        assertEquals(403, call("/task/", guest, "DELETE_TASK", JSONObject.fromObject("{taskIDList:[]}")).getInt("HTTP"));
        // A GUEST's upload gets 403 in HTTP, like a refused call.
        assertEquals(403, server.upload(guest, firmware("CPE510", false)).getInt("HTTP"));
    }

    @Test
    void logsAreListedDeletedClearedAndDownloaded() throws Exception {
        // A fresh admin login first, so the log list read next has entries to work on.
        server.login("admin", "admin");
        JSONArray logs = ok(call("/log/", admin, "GET_LOG_LIST", null)).getJSONObject("DATA").getJSONArray("data");
        assertFalse(logs.isEmpty());
        long first = logs.getJSONObject(0).getLong("logID");
        JSONObject selected = JSONObject.fromObject("{deleteType:'selected'}");
        selected.put("logIDList", new long[] { first });
        // DELETE_LOG answers with the remaining logs, which must not hold the deleted logID.
        assertFalse(ok(call("/log/", admin, "DELETE_LOG", selected)).getJSONArray("DATA").toString()
                .contains("\"logID\":" + first + "}"));

        // a client whose offset puts the second entry half an hour after its midnight
        long time = logs.getJSONObject(1).getJSONObject("createDate").getLong("time");
        // Minutes past UTC midnight of the second entry, less 30. At 10:15 UTC that is 615 − 30 =
        // 585, and 10:15 moved back 585 minutes is 00:30; an entry at 00:10 gives −20 and moves
        // forward to 00:30.
        long offset = time % 86400000L / 60000 - 30;
        // The download is a GET with the credential and the filters in the query: all time up to
        // now, the offset above, only the second entry's logID, and every log type.
        HttpResponse<byte[]> xls = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                "http://127.0.0.1:" + server.port + "/download/?credential=" + admin + "&startDate=0&endDate="
                        + System.currentTimeMillis() + "&timezoneOffset=" + offset + "&searchIDList="
                        + logs.getJSONObject(1).getLong("logID") + "&logType=ALL")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, xls.statusCode());
        // an OLE2 compound file, as Excel 97 files are
        assertEquals(0xD0CF11E0, ByteBuffer.wrap(xls.body()).getInt());
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The first data cell, column 0 of row 1, holds the entry's date in the client's zone: its
        // time after the same shift, formatted as the UTC day plus 00:30.
        assertEquals(day.format(new Date(time - offset * 60000)) + " 00:30",
                Workbook.getWorkbook(new ByteArrayInputStream(xls.body())).getSheet(0).getCell(0, 1).getContents());

        JSONObject clear = new JSONObject();
        // CLEAR_ALL_LOG is built and posted by hand, with REQUEST and CREDENTIAL as JSON keys, and
        // its answer is checked for RESPONSE OK rather than through ok().
        clear.put("REQUEST", "CLEAR_ALL_LOG");
        clear.put("CREDENTIAL", admin);
        clear.put("logType", "ALL");
        JSONObject cleared = JSONObject.fromObject(server.post("/log/", clear.toString()).body());
        assertEquals("OK", cleared.getString("RESPONSE"), cleared.toString());
        assertTrue(ok(call("/log/", admin, "GET_LOG_LIST", null)).getJSONObject("DATA").getJSONArray("data").isEmpty());
    }

    @Test
    void firmwareIsUploadedCheckedListedAndManaged() throws Exception {
        // A zeroed digest fails the check with "Invalid firmware". The same image with its real
        // digest is taken, and a second upload of it is refused as a duplicate.
        assertEquals("Invalid firmware", upload(firmware("CPE210", true)).getString("ERR_MSG"));
        byte[] image = firmware("CPE210", false);
        ok(upload(image));
        assertEquals("FIRMWARE_INFO_HANDLER.DUPLICATED_FIRMWARE", upload(firmware("CPE210", false)).getString("ERR_MSG"));

        // The first listed firmware is read back: machine type and version come from the image's
        // product info and version bytes, and its MD5 is the digest stored at bytes 4 to 19.
        JSONObject info = ok(call("/firmware/", admin, "GET_FIRMWARE_LIST", null)).getJSONArray("DATA").getJSONObject(0);
        assertEquals("CPE210", info.getString("machineType"));
        assertEquals("2.1.3", info.getString("version"));
        assertEquals(Hex.encodeHexString(Arrays.copyOfRange(image, 4, 20)), info.getString("MD5"));
        JSONObject ids = new JSONObject();
        ids.put("firmwareIDList", new long[] { info.getLong("firmwareID") });
        // Both switches answer with the firmware list, and isActive is read from its first entry.
        assertEquals(false, ok(call("/firmware/", admin, "DEACTIVATE_FIRMWARE", ids)).getJSONArray("DATA").getJSONObject(0).get("isActive"));
        assertEquals(true, ok(call("/firmware/", admin, "ACTIVATE_FIRMWARE", ids)).getJSONArray("DATA").getJSONObject(0).get("isActive"));

        JSONObject tree = ok(call("/firmware/", admin, "GET_FIRMWARE_TREE", null)).getJSONObject("DATA").getJSONObject("firmwareTree");
        // A new group is added to the read tree's children and, under new, given the firmware's
        // ID; both go in one EDIT_FIRMWARE_TREE.
        JSONObject group = JSONObject.fromObject("{uuid:'fw-group-1',name:'Outdoor',children:[]}");
        tree.getJSONArray("children").add(group);
        JSONObject added = JSONObject.fromObject("{uuid:'fw-group-1',name:'Outdoor',type:'firmwareInfoTree'}");
        added.put("firmwareIDList", ids.get("firmwareIDList"));
        JSONObject edit = new JSONObject();
        edit.put("firmwareTree", tree);
        edit.put("new", new JSONObject[] { added });
        ok(call("/firmware/", admin, "EDIT_FIRMWARE_TREE", edit));
        JSONObject child = ok(call("/firmware/", admin, "GET_FIRMWARE_TREE", null)).getJSONObject("DATA")
                .getJSONObject("firmwareTree").getJSONArray("children").getJSONObject(0);
        // The group is the tree's first child and lists only that firmware.
        assertEquals("[" + info.getLong("firmwareID") + "]", child.getJSONArray("firmwareIDList").toString());

        // Deleting the firmware empties the list and removes its ID from the group, which stays
        // with an empty firmwareIDList.
        assertTrue(ok(call("/firmware/", admin, "DELETE_FIRMWARE", ids)).getJSONArray("DATA").isEmpty());
        assertEquals("[]", ok(call("/firmware/", admin, "GET_FIRMWARE_TREE", null)).getJSONObject("DATA")
                .getJSONObject("firmwareTree").getJSONArray("children").getJSONObject(0).getJSONArray("firmwareIDList").toString());
    }

    @Test
    void thePageIsServedAtTheRoot() throws Exception {
        HttpResponse<String> page = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port + "/")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        // The page links the login and firmware upload paths.
        assertTrue(page.body().contains("/login/") && page.body().contains("/firmwareupload/"));
    }

    JSONObject upload(byte[] image) throws Exception {
        // Uploads as admin; tests needing another role call server.upload directly.
        return server.upload(admin, image);
    }

    /**
     * A firmware image in the layout FirmwareCheck reads: length, MD5, product info, the partition
     * table, a support list and a software version 2.1.3.
     */
    public static byte[] firmware(String machine, boolean badDigest) throws Exception {
        // 9000 bytes, all zero at first, with the total length as an int at offset 0.
        ByteBuffer b = ByteBuffer.allocate(9000);
        b.putInt(0, 9000);
        byte[] product = (machine + ":1.0").getBytes(StandardCharsets.US_ASCII);
        // Product info "<machine>:1.0", e.g. "CPE210:1.0", is stored as a length at offset 20
        // followed by its bytes at 24.
        b.putInt(20, product.length);
        b.position(24);
        b.put(product);
        // The partition table text at 4116; each entry's base counts from 4116, so support-list
        // lands at 4116 + 0x800 = 6164.
        b.position(4116);
        b.put(("fwup-ptn support-list base 0x0800 size 0x0100\n"
                + "fwup-ptn soft-version base 0x0900 size 0x0020\n").getBytes(StandardCharsets.US_ASCII));
        byte[] support = ("SupportList:\r\n" + machine + ":1.0\r\n").getBytes(StandardCharsets.US_ASCII);
        // Length at 6164 and the list itself at 6172, eight bytes on.
        b.putInt(4116 + 0x800, support.length);
        b.position(4116 + 0x800 + 8);
        b.put(support);
        // soft-version lies at 4116 + 0x900 = 6420: an int 12 there, then version bytes from 6429
        // whose first three give "2.1.3", then an int at 6436.
        int version = 4116 + 0x900;
        b.putInt(version, 12);
        b.position(version + 9);
        b.put(new byte[] { 2, 1, 3, 0x20, 0x26, 0x12, 0x17 });
        b.putInt(version + 16, 58258);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // The digest covers bytes 4 to 8999 while bytes 4 to 19 are still zero, and is then
        // written there. With badDigest, sixteen zero bytes are written instead, so the stored and
        // computed digests differ.
        md5.update(b.array(), 4, 9000 - 4);
        b.position(4);
        b.put(badDigest ? new byte[16] : md5.digest());
        return b.array();
    }
}
