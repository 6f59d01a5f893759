/*
 * Drives a server on port 9322 against two devices started by TestDevices, both added over SSH
 * with the right password, entirely through the /device/ and /task/ web API. The tests run in the
 * fixed order of their @Order values, and the unnumbered credential test runs after them under
 * JUnit's default order. Every test shares the static fields set in start and first reconnects the
 * devices it needs, since an earlier test may leave them disconnected, rebooted or upgraded. Small
 * helpers build requests, read one device back from the full list, and poll either until a
 * condition holds or until a task drops out of its polling.
 */
package com.jaltatia.hipap.server.backend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.jaltatia.hipap.server.TestDevices;
import com.jaltatia.hipap.server.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Managing devices through the web API: the server talks SSH and TDMP to stand-in devices 1 and 2
 * (stubs/java), each in its own network namespace. The reboot goes last: its reconnect handlers
 * keep trying for a while after the task has ended.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ManagedDeviceTest {
    /**
     * Set once in start and shared by every test; d1 and d2 hold the IDs the server gave devices 1
     * and 2.
     */
    static TestDevices devices;
    static TestServer server;
    static String admin;
    static long d1;
    static long d2;
    /** A device ID the database does not hold. */
    static final long UNKNOWN = 99;

    @BeforeAll
    static void start() throws Exception {
        devices = new TestDevices();
        devices.start(1);
        // Written before device 2 starts so that its settings already carry refuse_firmware=true,
        // which is why the upgrade test expects device 2 among the failed devices.
        Files.write(devices.settings(2), "refuse_firmware=true\n".getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
        devices.start(2);
        // Port 9322 differs from the 9321 used by ScheduleTest, so the two test classes start
        // separate servers.
        server = TestServer.started(9322);
        admin = server.credential("admin", "admin");
        d1 = addDevice(TestDevices.address(1), "admin");
        d2 = addDevice(TestDevices.address(2), "admin");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        devices.close();
    }

    /**
     * Every helper request goes to /device/ as admin, and the reply passes through TestServer.ok
     * before the caller reads DATA.
     */
    static JSONObject call(String request, Object data) throws Exception {
        return TestServer.ok(server.call("/device/", admin, request, data));
    }

    /**
     * Puts the whole long array under the key, so one call covers one ID or several, as
     * deviceIDList does in connect and in the reboot test.
     */
    static JSONObject ids(String key, long... ids) {
        JSONObject data = new JSONObject();
        data.put(key, ids);
        return data;
    }

    /** Adds a device reached by SSH on port 22 with user admin, and returns its ID. */
    static long addDevice(String address, String sshPassword) throws Exception {
        JSONObject data = JSONObject.fromObject("{description:'test',sshUsername:'admin',sshPort:22}");
        data.put("ipAddress", address);
        data.put("sshPassword", sshPassword);
        // ADD_DEVICE answers with the device list, and the new device is taken as its last entry.
        JSONArray list = call("ADD_DEVICE", data).getJSONArray("DATA");
        return list.getJSONObject(list.size() - 1).getLong("deviceID");
    }

    static JSONObject device(long id) throws Exception {
        // Fetches the full list on each call and scans it for the ID, so a lambda that calls
        // device twice makes two requests.
        JSONArray list = call("GET_DEVICE_LIST", null).getJSONArray("DATA");
        for (int i = 0; i < list.size(); i++) {
            if (list.getJSONObject(i).getLong("deviceID") == id) {
                return list.getJSONObject(i);
            }
        }
        throw new AssertionError("device " + id + " not listed");
    }

    /**
     * A custom interface instead of a Supplier, so that the checks can call the server and throw
     * checked exceptions.
     */
    interface Check {
        boolean done() throws Exception;
    }

    static void await(int seconds, String what, Check check) throws Exception {
        // seconds * 1000L is computed as a long, so with seconds = 20 the deadline is now + 20000
        // ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The check runs before the deadline test, so a condition that already holds returns at
        // once, and a late success still counts if it comes before the next deadline test.
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                fail(what + " within " + seconds + " s");
            }
            Thread.sleep(1000);
        }
    }

    /** CONNECT_DEVICE, then waits until the devices report their status. */
    static void connect(long... ids) throws Exception {
        // After the server accepts the connection, each device must reach MANAGED and report a
        // txRate above 0 within 20 s, so its first status report has arrived and not just its
        // state change.
        assertEquals("DEVICE_HANDLER.DEVICE_CONNECTED", call("CONNECT_DEVICE", ids("deviceIDList", ids)).getString("DATA"));
        for (long id : ids) {
            await(20, "device " + id + " managed", () -> device(id).getString("deviceState").equals("MANAGED")
                    && device(id).getDouble("txRate") > 0);
        }
    }

    /**
     * Starts a reboot or upgrade task and polls it until it has ended (the polling no longer finds
     * it); each poll lists every device of the task once. Returns the stored task's device lists.
     */
    static JSONObject runTask(String request, JSONObject data, int listed, int seconds) throws Exception {
        // The start reply carries the task's uuid, which is the only key used to poll the task and
        // to find it afterwards.
        String uuid = call(request, data).getJSONObject("DATA").getString("uuid");
        JSONObject poll = JSONObject.fromObject("{uuid:'" + uuid + "'}");
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            Thread.sleep(2000); // polled every 2 s, as a page would
            JSONObject reply = server.call("/device/", admin, request + "_POLLING", poll);
            // The loop ends only on a reply without DATA whose ERR_MSG ends in TASK_NOT_FOUND, and
            // any other error fails the assertion.
            if (!reply.containsKey("DATA")) {
                assertTrue(reply.getString("ERR_MSG").endsWith("TASK_NOT_FOUND"), reply.toString());
                break;
            }
            JSONObject state = reply.getJSONObject("DATA");
            assertEquals("RUNNING", state.getString("taskState"));
            // The completed, failed and pending lists together must equal listed; the reboot test
            // passes 2 for three IDs, so its polls list only the two devices the database holds.
            assertEquals(listed, state.getJSONArray("completedDeviceList").size()
                    + state.getJSONArray("failedDeviceList").size() + state.getJSONArray("pendingDeviceList").size());
            // The deadline is checked only after a poll that still found the task.
            assertTrue(System.currentTimeMillis() < end, request + " still running after " + seconds + " s");
        }
        // A task that has ended is looked up among /task/ GET_COMPLETED_TASK by uuid, and its
        // stored taskJsonString is parsed into the result.
        JSONArray ended = TestServer.ok(server.call("/task/", admin, "GET_COMPLETED_TASK", null)).getJSONArray("DATA");
        for (int i = 0; i < ended.size(); i++) {
            if (ended.getJSONObject(i).getString("uuid").equals(uuid)) {
                return JSONObject.fromObject(ended.getJSONObject(i).getString("taskJsonString"));
            }
        }
        throw new AssertionError(request + " task not stored");
    }

    static void awaitState(String state, long... ids) throws Exception {
        for (long id : ids) {
            await(10, "device " + id + " " + state, () -> device(id).getString("deviceState").equals(state));
        }
    }

    @Test
    @Order(1)
    void connectedDevicesShowWhatTheyReportUntilDisconnected() throws Exception {
        connect(d1, d2);
        // Each value checked below must equal exactly what device 1 reports.
        JSONObject one = device(d1);
        assertEquals("AP-1", one.getString("deviceName"));
        assertEquals("1.0.1 Build 20261201 Rel. 42421", one.getString("version"));
        assertEquals("02-00-00-00-00-01", one.getString("macAddress"));
        assertEquals(560, one.getInt("cpuMax"));
        assertEquals(65536, one.getInt("memTotal"));
        assertEquals(12.5, one.getDouble("cpuCurrent"));
        assertEquals(1201, one.getDouble("txRate"));
        // 12.5 * 1024 * 1024 = 13107200.
        assertEquals(12.5 * 1024 * 1024, one.getDouble("txTotal"));
        // Device 2's own name and rate show that each device's reports are kept apart.
        assertEquals("AP-2", device(d2).getString("deviceName"));
        assertEquals(1202, device(d2).getDouble("txRate"));

        assertEquals("DEVICE_HANDLER.DEVICE_DISCONNECTED", call("DISCONNECT_DEVICE", ids("deviceIDList", d1, d2)).getString("DATA"));
        // Both devices are left UNMANAGED, so the next test has to connect again.
        awaitState("UNMANAGED", d1, d2);
    }

    @Test
    @Order(2)
    void wirelessConfigurationIsReadAndAnEditReachesTheDevice() throws Exception {
        connect(d1);
        JSONObject id = JSONObject.fromObject("{deviceID:" + d1 + "}");
        // Uses server.call directly and only checks for DATA, so a reply that still lacks it just
        // means another try.
        await(20, "wireless configuration read", () -> server.call("/device/", admin, "GET_DEVICE_WIRELESS_CFG", id).containsKey("DATA"));
        JSONObject read = call("GET_DEVICE_WIRELESS_CFG", id).getJSONObject("DATA");
        // The read gives three wirelessTbl rows, and the checks look at the first row and at the
        // wirelessCfg fields.
        assertEquals(3, read.getJSONArray("wirelessTbl").size());
        assertEquals(5180, read.getJSONArray("wirelessTbl").getJSONObject(0).getInt("frequency"));
        assertEquals(840, read.getJSONObject("wirelessCfg").getInt("countryCode"));
        assertEquals(36, read.getJSONObject("wirelessCfg").getInt("channel"));

        JSONObject edit = JSONObject.fromObject("{countryCode:276,originDeviceName:'Roof-1',outputPower:17,autoDistance:0,"
                + "distance:2.5,mode:2,channelWidth:3,mxTxRate:5,channel:40}");
        edit.put("deviceID", d1);
        // The server confirms the edit at once, but the values are read back only after the device
        // has applied them.
        assertEquals("DEVICE_HANDLER.EDIT_WIRELESS_COMPLETED", call("EDIT_DEVICE_WIRELESS_CFG", edit).getString("DATA"));
        // the country code and the name come back only from the device's own replies
        await(20, "new values read back", () -> {
            JSONObject now = call("GET_DEVICE_WIRELESS_CFG", id).getJSONObject("DATA");
            return now.getString("deviceName").equals("Roof-1") && now.getJSONObject("wirelessCfg").getInt("countryCode") == 276;
        });
        // The remaining edited fields are checked once the awaited ones have come back.
        JSONObject cfg = call("GET_DEVICE_WIRELESS_CFG", id).getJSONObject("DATA").getJSONObject("wirelessCfg");
        assertEquals(40, cfg.getInt("channel"));
        assertEquals(2.5, cfg.getDouble("distance"));
        assertEquals(17, cfg.getInt("outputPower"));
    }

    @Test
    @Order(3)
    void upgradeSendsTheFirmwareToTheDevicesThatComeBackManaged() throws Exception {
        connect(d1, d2);
        byte[] image = WebApiTest.firmware("CPE510", false);
        TestServer.ok(server.upload(admin, image));
        // Takes the firmwareID of the first entry in the firmware list.
        long firmware = TestServer.ok(server.call("/firmware/", admin, "GET_FIRMWARE_LIST", null)).getJSONArray("DATA")
                .getJSONObject(0).getLong("firmwareID");
        JSONArray pairs = new JSONArray();
        // UNKNOWN comes first, so the task must deal with an ID that the database does not hold as
        // well as with both devices.
        for (long id : new long[] { UNKNOWN, d1, d2 }) {
            pairs.add(JSONObject.fromObject("{deviceID:" + id + ",firmwareID:" + firmware + "}"));
        }
        JSONObject data = new JSONObject();
        data.put("upgradePairList", pairs);

        JSONObject result = runTask("UPGRADE_DEVICE", data, 3, 240);
        // device 2 takes the image but refuses it at the end of the update
        assertEquals("[" + d1 + "]", result.getJSONArray("completedDeviceList").toString());
        // The failed list holds d2 before UNKNOWN.
        assertEquals("[" + d2 + "," + UNKNOWN + "]", result.getJSONArray("failedDeviceList").toString());
        // Both devices wrote the uploaded bytes to their files, device 2 included, so its refusal
        // comes after the transfer.
        for (int n = 1; n <= 2; n++) {
            assertArrayEquals(image, Files.readAllBytes(devices.dir.resolve("target/device" + n + "-files/firmware.bin")));
        }
        awaitState("MANAGED", d1, d2);
        // Only device 1's upgradeCount goes up to 1; device 2's refused upgrade leaves it at 0.
        await(10, "upgrade counted", () -> device(d1).getInt("upgradeCount") == 1);
        assertEquals(0, device(d2).getInt("upgradeCount"));
    }

    @Test
    @Order(4)
    void rebootedDevicesComeBackManaged() throws Exception {
        connect(d1, d2);
        JSONObject result = runTask("REBOOT_DEVICE", ids("deviceIDList", UNKNOWN, d1, d2), 2, 120);
        // UNKNOWN is in neither result nor count, and both known devices complete and then return
        // to MANAGED.
        assertEquals("[" + d1 + "," + d2 + "]", result.getJSONArray("completedDeviceList").toString());
        awaitState("MANAGED", d1, d2);
    }

    @Test
    @Order(5)
    void aDeviceConnectedByHandOrDeletedDuringARebootEndsItsTask() throws Exception {
        connect(d1, d2);
        // Starts a reboot but never polls it; the test only waits for it to end.
        String uuid = call("REBOOT_DEVICE", ids("deviceIDList", d1, d2)).getJSONObject("DATA").getString("uuid");
        Thread.sleep(20000); // both are back; the reconnect comes after 42 s
        // Device 1 is connected by hand and device 2 is deleted while the task's reconnects are
        // still pending.
        connect(d1);
        call("DELETE_DEVICE", ids("deviceIDList", d2));
        // optString gives an empty string while DATA is still returned, so the check stays false
        // until the polling reports TASK_NOT_FOUND, within 80 s.
        await(80, "reboot task ended", () -> server.call("/device/", admin, "REBOOT_DEVICE_POLLING",
                JSONObject.fromObject("{uuid:'" + uuid + "'}")).optString("ERR_MSG").endsWith("TASK_NOT_FOUND"));
    }

    @Test
    void aWrongSshPasswordGivesTheInvalidCredentialState() throws Exception {
        // A third device ID with device 2's address but a wrong SSH password.
        long wrong = addDevice(TestDevices.address(2), "not-the-password");
        for (long id : new long[] { wrong, UNKNOWN }) {
            // server.call is used directly because a refusal is expected; both the wrong-password
            // device and UNKNOWN get DEVICE_NOT_CONNECTED.
            assertEquals("DEVICE_HANDLER.DEVICE_NOT_CONNECTED",
                    server.call("/device/", admin, "CONNECT_DEVICE", ids("deviceIDList", id)).getString("ERR_MSG"));
        }
        // Only the device stored with the wrong password reaches INVALID_CREDENTIAL.
        awaitState("INVALID_CREDENTIAL", wrong);
    }
}
