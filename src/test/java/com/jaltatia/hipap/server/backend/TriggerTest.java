/*
 * Runs the server against two test mail servers and checks trigger rules end to end. Rules are
 * added, edited, switched and deleted over /trigger/, then fired either by hand with GO_RULE or by
 * a device's state change. The mail they send is read back from the mail servers. All tests share
 * the state in the static fields set up once in start(), including one admin credential that the
 * restart test replaces. Each test deletes the rules it adds, and the gmail test adds and deletes
 * one more rule to put the stored mail settings back to password login.
 */
package com.jaltatia.hipap.server.backend;

import static com.jaltatia.hipap.server.TestServer.ok;
import static com.jaltatia.hipap.server.TestServer.withId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.hipap.server.TestDevices;
import com.jaltatia.hipap.server.TestMail;
import com.jaltatia.hipap.server.TestServer;

import java.nio.file.Path;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Trigger rules, their events and the mail they send, against the mail stand-in: plain SMTP on
 * 2525, SMTP over SSL on 2465, the OAuth endpoints on 8089.
 */
public class TriggerTest {
    /**
     * Shared by every test: set once in start() and closed in stop(), so all tests run against one
     * server and one database.
     */
    static TestServer server;
    static TestDevices devices;
    static TestMail mail;
    static TestMail sslMail;
    /**
     * Credential of the admin session used for all calls; it is fetched again after the restart in
     * rulesOnGroupsLeaveTheTriggersWorkingAfterARestart.
     */
    static String admin;

    @BeforeAll
    static void start() throws Exception {
        devices = new TestDevices();
        // One device is started, and the manage-rule test reaches it later through
        // TestDevices.address(1).
        devices.start(1);
        Path keyStore = TestMail.keyStore();
        // Only the SSL mail server gets the key store; the plain one listens on 2525 with its
        // OAuth endpoints on 8089, which the gmail test uses.
        mail = new TestMail(2525, 8089, null);
        sslMail = new TestMail(2465, 8090, keyStore);
        server = new TestServer(9321);
        // The server's JVM trusts the key store the SSL mail server uses, so its SSL connection to
        // port 2465 accepts that server's certificate; the options go in before start() because a
        // JVM reads them only at launch.
        server.jvmOptions.add("-Djavax.net.ssl.trustStore=" + keyStore);
        server.jvmOptions.add("-Djavax.net.ssl.trustStorePassword=secret");
        server.start();
        admin = server.credential("admin", "admin");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        devices.close();
        mail.close();
        sslMail.close();
    }

    /**
     * Sends one request to /trigger/ as admin and returns the whole answer, so callers either pass
     * it through ok() or read HTTP or ERR_MSG from it.
     */
    static JSONObject trigger(String request, Object data) throws Exception {
        return server.call("/trigger/", admin, request, data);
    }

    /** ADD_RULE data for a MAIL rule, sending through the plain SMTP stand-in. */
    static JSONObject mailRule(String name, String from, String to, String group, String subject) {
        JSONObject data = JSONObject.fromObject("{taskType:'MAIL',mailTo:'ops@mail.example',mailConfig:{authType:'default',"
                + "mailServerAddr:'127.0.0.1',mailServerPort:2525,mailSSLEnable:0,mailServerUsername:'sender@mail.example',"
                + "mailServerPassword:'secret'}}");
        data.put("subject", subject);
        JSONObject config = new JSONObject();
        config.put("ruleName", name);
        config.put("fromState", from);
        config.put("toState", to);
        config.put("group", group);
        // The rule's name, states and group go under triggerConfig, while the action's fields stay
        // at the top level; ADD_RULE without triggerConfig is answered with 400.
        data.put("triggerConfig", config);
        return data;
    }

    /** Adds a rule; its ID. */
    static long addRule(JSONObject data) throws Exception {
        // ADD_RULE answers with the full rule list, and the new rule is taken as its last entry.
        JSONArray rules = ok(trigger("ADD_RULE", data)).getJSONArray("DATA");
        return rules.getJSONObject(rules.size() - 1).getLong("ruleID");
    }

    static JSONObject ids(String key, long... ids) {
        JSONObject data = new JSONObject();
        // The long varargs are stored as a JSON array under the key, e.g. ids("ruleIDList", 3, 4)
        // gives {"ruleIDList":[3,4]}.
        data.put(key, ids);
        return data;
    }

    static long addDevice(String ip) throws Exception {
        JSONObject data = JSONObject.fromObject("{description:'watched'}");
        data.put("ipAddress", ip);
        JSONArray list = ok(server.call("/device/", admin, "ADD_DEVICE", data)).getJSONArray("DATA");
        // ADD_DEVICE answers with the full device list, so the new device is found by its IP; an
        // IP that is not listed fails the test with that IP as the message.
        for (int i = 0; i < list.size(); i++) {
            if (list.getJSONObject(i).getString("ipAddress").equals(ip)) {
                return list.getJSONObject(i).getLong("deviceID");
            }
        }
        throw new AssertionError(ip);
    }

    @Test
    void rulesAreAddedEditedSwitchedAndDeleted() throws Exception {
        long id = addRule(mailRule("edited", "MANAGED", "ERROR", "ALL", "Before"));
        JSONObject edit = mailRule("edited", "MANAGED", "UNMANAGED", "ALL", "After");
        // EDIT_RULE finds the rule by the ruleID inside triggerConfig, and the rest of the data
        // replaces its states and action.
        edit.getJSONObject("triggerConfig").put("ruleID", id);
        JSONObject rule = ruleOf(ok(trigger("EDIT_RULE", edit)).getJSONArray("DATA"), id);
        assertEquals("UNMANAGED", rule.getString("toState"));
        assertEquals("After", rule.getJSONObject("action").getString("subject"));

        // Both switches answer with the rule list, so the rule's isActive is read from the answer
        // itself.
        assertEquals(false, ruleOf(ok(trigger("DEACTIVATE_RULE", ids("ruleIDList", id))).getJSONArray("DATA"), id).get("isActive"));
        assertEquals(true, ruleOf(ok(trigger("ACTIVATE_RULE", ids("ruleIDList", id))).getJSONArray("DATA"), id).get("isActive"));
        ok(trigger("DELETE_RULE", ids("ruleIDList", id)));
        // ruleOf gives null for an ID not in the list, and that is how the deletion is checked.
        assertNull(ruleOf(ok(trigger("GET_RULE_LIST", null)).getJSONArray("DATA"), id));
        JSONObject noConfig = mailRule("broken", "MANAGED", "ERROR", "ALL", "x");
        noConfig.remove("triggerConfig");
        // A refused request is not passed to ok(); its answer carries the status under HTTP.
        assertEquals(400, trigger("ADD_RULE", noConfig).getInt("HTTP"));
    }

    static JSONObject ruleOf(JSONArray rules, long id) {
        return withId(rules, "ruleID", id);
    }

    @Test
    void goRuleSendsTheMailForEachDevice() throws Exception {
        addDevice("10.99.0.80");
        int before = mail.mails().size();
        // Adding a rule stores its mail settings, which GET_MAIL_CFG reads next.
        long stored = addRule(mailRule("stored", "MANAGED", "ERROR", "ALL", "x"));
        // the mail configuration is read without its password, and saved back as read keeps it
        JSONObject read = ok(server.call("/misc/", admin, "GET_MAIL_CFG", null)).getJSONObject("DATA");
        assertTrue(!read.containsKey("mailServerPassword") && read.getString("mailServerUsername").equals("sender@mail.example"), read.toString());
        JSONObject data = mailRule("go", "MANAGED", "ERROR", "ALL", "Run by hand");
        // The rule's mailConfig is the one just read, which has no password, so the mail can only
        // log in if saving it kept the stored password.
        data.put("mailConfig", read);
        long id = addRule(data);
        ok(trigger("GO_RULE", ids("ruleIDList", id)));
        // Waits until the count of received mails passes the count taken before the rule ran, and
        // returns the new mail or null.
        String sent = mail.waitForMail(before + 1);
        assertNotNull(sent);
        assertTrue(sent.contains("Subject: Run by hand") && sent.contains("X-Auth: sender@mail.example"), sent);
        ok(trigger("DELETE_RULE", ids("ruleIDList", id, stored)));
    }

    @Test
    void aStateChangeFiresTheMatchingActiveRulesAndIsRecorded() throws Exception {
        long device = addDevice("10.99.0.91");
        long other = addDevice("10.99.0.92");
        JSONObject tree = JSONObject.fromObject("{manualTree:{children:[{uuid:'watch',name:'Watched'},{uuid:'rest',name:'Rest'}]},"
                + "new:[{uuid:'watch',name:'Watched',type:'Manual'},{uuid:'rest',name:'Rest',type:'Manual'}]}");
        // The device under test goes to group 'watch' and the other device to group 'rest'.
        tree.getJSONArray("new").getJSONObject(0).put("deviceIDList", new long[] { device });
        tree.getJSONArray("new").getJSONObject(1).put("deviceIDList", new long[] { other });
        ok(server.call("/device/", admin, "EDIT_DEVICE_TREE", tree));
        // the clean database holds four groups: these two are 5 and 6

        int before = mail.mails().size();
        // Of these six rules only 'all' and 'group' should mail. 'no group' and 'other group' miss
        // the device's group, 'other state' has another target state, and 'inactive' is switched
        // off below.
        long[] rules = {
                // a rule on a group that does not exist leaves the others checked
                addRule(mailRule("no group", "UNMANAGED", "INVALID_CREDENTIAL", "99", "No group")),
                addRule(mailRule("all", "UNMANAGED", "INVALID_CREDENTIAL", "ALL", "Match on all")),
                addRule(mailRule("group", "UNMANAGED", "INVALID_CREDENTIAL", "5", "Match in group")),
                addRule(mailRule("other group", "UNMANAGED", "INVALID_CREDENTIAL", "6", "Other group")),
                addRule(mailRule("other state", "UNMANAGED", "MANAGED", "ALL", "Other state")),
                addRule(mailRule("inactive", "UNMANAGED", "INVALID_CREDENTIAL", "ALL", "Inactive")) };
        ok(trigger("DEACTIVATE_RULE", ids("ruleIDList", rules[5])));

        // a device without SSH credentials goes from UNMANAGED to INVALID_CREDENTIAL
        assertEquals("DEVICE_HANDLER.DEVICE_NOT_CONNECTED",
                server.call("/device/", admin, "CONNECT_DEVICE", ids("deviceIDList", device)).getString("ERR_MSG"));
        // Waits for the two expected mails, then two more seconds, so that any third mail would
        // arrive and show up in the subject check.
        mail.waitForMail(before + 2);
        Thread.sleep(2000);
        StringBuilder subjects = new StringBuilder();
        for (String m : mail.mails().subList(before, mail.mails().size())) {
            // Cuts each Subject line up to its newline; the carriage return of the mail's line
            // ending stays, hence the \r in the expected string.
            subjects.append(m.substring(m.indexOf("Subject: "), m.indexOf('\n', m.indexOf("Subject: ")))).append('|');
            assertTrue(m.contains("Device " + device + " , device ip:10.99.0.91 , state : UNMANAGED -> INVALID_CREDENTIAL"), m);
        }
        // Exactly these two subjects in this order, and nothing from the other four rules.
        assertEquals("Subject: Match on all\r|Subject: Match in group\r|", subjects.toString());

        JSONArray all = ok(trigger("GET_EVENT_LIST", null)).getJSONArray("DATA");
        JSONArray events = new JSONArray();
        for (int i = 0; i < all.size(); i++) {
            // Only events of this transition count, so events of other transitions in the shared
            // database are left out.
            if (all.getJSONObject(i).getString("eventType").equals("From Unmanaged to INVALID_CREDENTIAL")) {
                events.add(all.getJSONObject(i));
            }
        }
        // Two events, as many as the mails above.
        assertEquals(2, events.size(), all.toString());
        long event = events.getJSONObject(0).getLong("eventID");
        assertEquals("UNCHECKED", events.getJSONObject(0).getString("eventState"));
        // CHECK_EVENT and DELETE_EVENT answer with the event list, so the event's state and its
        // removal are read from those answers.
        assertEquals("CHECKED", withId(ok(trigger("CHECK_EVENT", ids("eventIDList", event))).getJSONArray("DATA"), "eventID", event)
                .getString("eventState"));
        assertNull(withId(ok(trigger("DELETE_EVENT", ids("eventIDList", event))).getJSONArray("DATA"), "eventID", event));
        // The whole array is passed as the varargs, so all six rules go in one request.
        ok(trigger("DELETE_RULE", ids("ruleIDList", rules)));
    }

    @Test
    void aManageRuleConnectsTheDeviceWhoseStateChanged() throws Exception {
        JSONObject wrong = JSONObject.fromObject("{description:'stand-in',sshUsername:'admin',sshPassword:'wrong',sshPort:22}");
        // The address of the device started in start(), given a wrong SSH password, so the
        // connection fails and the device ends in INVALID_CREDENTIAL.
        wrong.put("ipAddress", TestDevices.address(1));
        JSONArray list = ok(server.call("/device/", admin, "ADD_DEVICE", wrong)).getJSONArray("DATA");
        // The new device is the last entry of the answered list.
        long device = list.getJSONObject(list.size() - 1).getLong("deviceID");
        assertEquals("DEVICE_HANDLER.DEVICE_NOT_CONNECTED",
                server.call("/device/", admin, "CONNECT_DEVICE", ids("deviceIDList", device)).getString("ERR_MSG"));
        assertEquals("INVALID_CREDENTIAL", waitForState(device, "INVALID_CREDENTIAL"));

        JSONObject right = JSONObject.fromObject("{sshUsername:'admin',sshPassword:'admin',sshPort:22}");
        right.put("deviceIDList", new long[] { device });
        ok(server.call("/device/", admin, "EDIT_DEVICE_LOGIN_CREDENTIAL", right));
        JSONObject manage = mailRule("reconnect", "INVALID_CREDENTIAL", "UNMANAGED", "ALL", "unused");
        // The same data with taskType MANAGE; the mail fields stay in it, and the subject is not
        // checked.
        manage.put("taskType", "MANAGE");
        long rule = addRule(manage);
        // the reset of a device that is not connected: INVALID_CREDENTIAL to UNMANAGED
        ok(server.call("/device/", admin, "DISCONNECT_DEVICE", ids("deviceIDList", device)));
        // The MANAGE rule fires on the INVALID_CREDENTIAL to UNMANAGED change and connects with
        // the corrected login, so the device reaches MANAGED.
        assertEquals("MANAGED", waitForState(device, "MANAGED"));
        // The event is named after the rule that fired.
        assertTrue(hasEvent("reconnect"));
        // Disconnects the device again before the rule is deleted.
        ok(server.call("/device/", admin, "DISCONNECT_DEVICE", ids("deviceIDList", device)));
        ok(trigger("DELETE_RULE", ids("ruleIDList", rule)));
    }

    /** Waits up to 30 s for the device to be in the state; the state it is in. */
    static String waitForState(long device, String state) throws Exception {
        // Starts as null, so the loop reads the state at least once.
        String now = null;
        // At most 60 reads 500 ms apart, about 30 s. The last state read is returned even when it
        // never matched, so the caller's assertEquals shows it.
        for (int i = 0; i < 60 && !state.equals(now); i++) {
            Thread.sleep(500);
            now = withId(ok(server.call("/device/", admin, "GET_DEVICE_LIST", null)).getJSONArray("DATA"), "deviceID", device)
                    .getString("deviceState");
        }
        return now;
    }

    static boolean hasEvent(String ruleName) throws Exception {
        // Searches the serialized event list for an exact "eventName":"<name>" pair rather than
        // walking its entries.
        return ok(trigger("GET_EVENT_LIST", null)).getJSONArray("DATA").toString().contains("\"eventName\":\"" + ruleName + "\"");
    }

    @Test
    void rulesOnGroupsLeaveTheTriggersWorkingAfterARestart() throws Exception {
        addDevice("10.99.0.83");
        // Two rules on groups 5 and 6 and one on ALL are stored before the restart, so the server
        // has group rules to load when it starts again.
        long[] rules = { addRule(mailRule("on group a", "MANAGED", "ERROR", "5", "a")),
                addRule(mailRule("on group b", "MANAGED", "ERROR", "6", "b")),
                addRule(mailRule("after restart", "MANAGED", "ERROR", "ALL", "After a restart")) };
        server.close();
        server.start();
        // A new login after the restart; every later call in the class uses this credential.
        admin = server.credential("admin", "admin");
        int before = mail.mails().size();
        // Only the ALL rule is fired; its mail shows the triggers still work after the group rules
        // were loaded.
        ok(trigger("GO_RULE", ids("ruleIDList", rules[2])));
        String sent = mail.waitForMail(before + 1);
        assertNotNull(sent);
        assertTrue(sent.contains("Subject: After a restart"), sent);
        ok(trigger("DELETE_RULE", ids("ruleIDList", rules)));
    }

    @Test
    void mailGoesOverSslWhenTheSettingsSaySo() throws Exception {
        addDevice("10.99.0.81");
        JSONObject data = mailRule("ssl", "MANAGED", "ERROR", "ALL", "Over SSL");
        // Port 2465 and mailSSLEnable 1 send the mail through the SSL mail server.
        data.getJSONObject("mailConfig").put("mailServerPort", 2465);
        data.getJSONObject("mailConfig").put("mailSSLEnable", 1);
        long id = addRule(data);
        ok(trigger("GO_RULE", ids("ruleIDList", id)));
        // Waits for the first mail on the SSL server, which no other test in the class sends to.
        String sent = sslMail.waitForMail(1);
        assertNotNull(sent);
        assertTrue(sent.contains("Subject: Over SSL"), sent);
        ok(trigger("DELETE_RULE", ids("ruleIDList", id)));
    }

    @Test
    void anAuthorizationCodeLetsMailGoThroughGmailAuthentication() throws Exception {
        addDevice("10.99.0.82");
        JSONObject code = new JSONObject();
        code.put("authCode", TestMail.authorizationCode(8089, "me@gmail.example"));
        ok(server.call("/misc/", admin, "VALIDATE_AUTH_CODE", code));
        // The same code sent a second time is refused, with the token endpoint's 400 in ERR_MSG,
        // so each code works once.
        assertEquals("token endpoint answered 400", server.call("/misc/", admin, "VALIDATE_AUTH_CODE", code).getString("ERR_MSG"));
        // After validation, the mail settings name the gmail account.
        assertEquals("me@gmail.example", ok(server.call("/misc/", admin, "GET_MAIL_CFG", null)).getJSONObject("DATA").getString("gmailAccount"));

        int before = mail.mails().size();
        JSONObject data = mailRule("gmail", "MANAGED", "ERROR", "ALL", "Through gmail");
        // mailConfig holds only authType gmail, so the mail logs in as the validated account,
        // which shows in X-Auth.
        data.put("mailConfig", JSONObject.fromObject("{authType:'gmail'}"));
        long id = addRule(data);
        ok(trigger("GO_RULE", ids("ruleIDList", id)));
        String sent = mail.waitForMail(before + 1);
        assertNotNull(sent);
        assertTrue(sent.contains("X-Auth: me@gmail.example") && sent.contains("Subject: Through gmail"), sent);
        // back to the password login for the other tests
        ok(trigger("DELETE_RULE", ids("ruleIDList", id)));
        // A rule with the default mailConfig is added and deleted at once; only the settings it
        // saves matter.
        ok(trigger("DELETE_RULE", ids("ruleIDList", addRule(mailRule("reset", "MANAGED", "ERROR", "ALL", "x")))));
    }
}
