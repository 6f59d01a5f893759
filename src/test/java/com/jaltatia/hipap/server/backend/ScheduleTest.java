/*
 * Checks on a server on port 9321, through /task/, that schedules store the cron expression built
 * from their period, are refused when they could never fire, and can be edited, switched on and
 * off, deleted and run at once. Timed jobs and run-now jobs must record tasks, including after a
 * restart. schedule builds an ADD_SCHEDULE body for the single device added in start, add finds
 * the stored schedule by its name, and server.completedTask waits for a recorded task by name.
 * Tests that leave a manage task or a firmware behind delete them, because other tests wait for a
 * manage task of their own or need no stored firmware.
 */
package com.jaltatia.hipap.server.backend;

import static com.jaltatia.hipap.server.TestServer.ok;
import static com.jaltatia.hipap.server.TestServer.withId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jaltatia.hipap.server.TestServer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Schedules and the tasks their jobs record, through the web API.
 */
public class ScheduleTest {
    /**
     * Shared by all tests; admin is replaced after the restart test closes and starts the server
     * again.
     */
    static TestServer server;
    static String admin;
    static long device;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.started(9321);
        admin = server.credential("admin", "admin");
        // no SSH credentials: a job cannot connect it
        device = withId(ok(server.call("/device/", admin, "ADD_DEVICE",
                JSONObject.fromObject("{ipAddress:'10.99.0.95',description:'scheduled'}"))).getJSONArray("DATA"), "deviceID", 1)
                .getLong("deviceID");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Returns the reply without TestServer.ok, so tests can read ERR_MSG and HTTP from refused
     * requests, and they wrap the call in ok where success is expected.
     */
    static JSONObject task(String request, Object data) throws Exception {
        return server.call("/task/", admin, request, data);
    }

    /** ADD_SCHEDULE data: a job of the type on the test's device, from start for 40 days. */
    static JSONObject schedule(String name, String type, String period, long start) {
        JSONObject data = new JSONObject();
        data.put("scheduleName", name);
        data.put("taskType", type);
        // A null period is sent as null, which the cron test shows gives a one-time schedule with
        // an empty cronInterval.
        data.put("period", period == null ? null : JSONObject.fromObject(period));
        data.put("startDate", JSONObject.fromObject("{time:" + start + "}"));
        // 40 * 86400000L = 3456000000 ms, beyond the int range, hence the long literal.
        data.put("endDate", JSONObject.fromObject("{time:" + (start + 40 * 86400000L) + "}"));
        data.put("deviceIDList", new long[] { device });
        // Every body carries both deviceIDList and a pair with firmwareID 1, whatever its type,
        // and the unreachable-upgrade test replaces that pair.
        data.put("pairList", JSONArray.fromObject("[{deviceID:" + device + ",firmwareID:1}]"));
        return data;
    }

    /** Adds a schedule; the stored one. */
    static JSONObject add(JSONObject data) throws Exception {
        // The reply lists every stored schedule, so it is scanned by name, and the names used
        // across tests must differ or the first match would be returned.
        JSONArray list = ok(task("ADD_SCHEDULE", data)).getJSONObject("DATA").getJSONArray("scheduleList");
        for (int i = 0; i < list.size(); i++) {
            if (list.getJSONObject(i).getString("scheduleName").equals(data.getString("scheduleName"))) {
                return list.getJSONObject(i);
            }
        }
        throw new AssertionError(data.getString("scheduleName"));
    }

    static JSONObject ids(long id) {
        JSONObject data = new JSONObject();
        data.put("scheduleIDList", new long[] { id });
        return data;
    }

    @Test
    void schedulesOfEachTypeAndPeriodAreStoredWithTheirCron() throws Exception {
        // An hour ahead, so each schedule can still fire and none of them fires during the test.
        long later = System.currentTimeMillis() + 3600000L;
        assertEquals("", add(schedule("once", "DISCOVERY", null, later)).getString("cronInterval"));
        // The cron fields run seconds, minutes, hours, day of month, month and weekday, so a daily
        // run at 3:15 gives "0 15 3 * * ?".
        assertEquals("0 15 3 * * ?", add(schedule("daily", "REBOOT", "{periodType:'day',periodTimeH:'3',periodTimeM:'15'}", later)).getString("cronInterval"));
        assertEquals("0 30 4 ? * MON", add(schedule("weekly", "UPGRADE", "{periodType:'week',periodDate:'MON',periodTimeH:'4',periodTimeM:'30'}", later)).getString("cronInterval"));
        JSONObject monthly = add(schedule("monthly", "MANAGE", "{periodType:'month',periodDate:'15',periodTimeH:'1',periodTimeM:'0'}", later));
        assertEquals("0 0 1 15 * ?", monthly.getString("cronInterval"));
        assertEquals("month", monthly.getJSONObject("period").getString("periodType"));

        // The start is two days ago and the end one day ago, so the schedule has nothing left to
        // fire.
        JSONObject past = schedule("past", "DISCOVERY", null, System.currentTimeMillis() - 2 * 86400000L);
        past.put("endDate", JSONObject.fromObject("{time:" + (System.currentTimeMillis() - 86400000L) + "}"));
        assertEquals("SCHEDULE_HANDLER.SCHEDULE_WONT_FIRE", task("ADD_SCHEDULE", past).getString("ERR_MSG"));
        // Minute 75 and hour 30 are both out of range and are refused with HTTP 400.
        assertEquals(400, task("ADD_SCHEDULE", schedule("bad time", "MANAGE", "{periodType:'day',periodTimeH:'3',periodTimeM:'75'}", later)).getInt("HTTP"));
        assertEquals(400, task("ADD_SCHEDULE", schedule("bad hour", "MANAGE", "{periodType:'day',periodTimeH:'30',periodTimeM:'5'}", later)).getInt("HTTP"));
    }

    @Test
    void anEditRefusedForItsPastEndDateLeavesTheScheduleFiring() throws Exception {
        // 8 s ahead, so the one-time job fires while the test still waits for it.
        long start = System.currentTimeMillis() + 8000L;
        JSONObject data = schedule("kept", "MANAGE", null, start);
        // Putting the stored ID into the same body turns it into an edit of that schedule.
        data.put("scheduleID", add(data).getLong("scheduleID"));
        data.put("endDate", JSONObject.fromObject("{time:" + (start - 86400000L) + "}"));
        assertEquals("SCHEDULE_HANDLER.SCHEDULE_WONT_FIRE", task("EDIT_SCHEDULE", data).getString("ERR_MSG"));
        // Waits up to 31 s for a Manage task created no earlier than 1 s before the start, which
        // proves that the unchanged schedule still fired after the refused edit.
        JSONObject fired = server.completedTask(admin, t -> t.getString("taskName").startsWith("Scheduled - Manage")
                && t.getJSONObject("createDate").getLong("time") >= start - 1000, 31);
        assertNotNull(fired, "the schedule did not fire");
        // the other cases wait for a manage task of their own
        ok(task("DELETE_TASK", JSONObject.fromObject("{taskIDList:[" + fired.getLong("taskID") + "]}")));
    }

    @Test
    void schedulesAreEditedSwitchedAndDeleted() throws Exception {
        long later = System.currentTimeMillis() + 3600000L;
        long id = add(schedule("to edit", "MANAGE", null, later)).getLong("scheduleID");
        JSONObject edit = schedule("edited", "MANAGE", "{periodType:'day',periodTimeH:'6',periodTimeM:'5'}", later);
        edit.put("scheduleID", id);
        // EDIT_SCHEDULE answers with the full schedule list, and the edited entry is found by ID
        // rather than by its new name.
        JSONObject edited = withId(ok(task("EDIT_SCHEDULE", edit)).getJSONObject("DATA").getJSONArray("scheduleList"), "scheduleID", id);
        assertEquals("edited", edited.getString("scheduleName"));
        // The daily period at 6:05 gives "0 5 6 * * ?".
        assertEquals("0 5 6 * * ?", edited.getString("cronInterval"));

        assertEquals(false, withId(ok(task("DEACTIVATE_SCHEDULE", ids(id))).getJSONArray("DATA"), "scheduleID", id).get("isActive"));
        assertEquals(true, withId(ok(task("ACTIVATE_SCHEDULE", ids(id))).getJSONArray("DATA"), "scheduleID", id).get("isActive"));
        ok(task("DELETE_SCHEDULE", ids(id)));
        // withId returns null for an ID that is not listed, so the deleted schedule has to be gone
        // from GET_SCHEDULE_LIST.
        assertNull(withId(ok(task("GET_SCHEDULE_LIST", null)).getJSONArray("DATA"), "scheduleID", id));
    }

    @Test
    void runNowRecordsTheTaskOfADeactivatedScheduleAndTasksAreListedAndDeleted() throws Exception {
        long id = add(schedule("now", "MANAGE", null, System.currentTimeMillis() + 3600000L)).getLong("scheduleID");
        // The schedule is switched off first to show that RUN_SCHEDULE_NOW still runs its job.
        ok(task("DEACTIVATE_SCHEDULE", ids(id)));
        JSONObject run = new JSONObject();
        run.put("scheduleID", id);
        ok(task("RUN_SCHEDULE_NOW", run));
        JSONObject done = server.completedTask(admin, "Scheduled - Manage", 30);
        assertNotNull(done);
        long taskID = done.getLong("taskID");
        // The task, although it cannot reach the device, is listed as ended and is neither running
        // nor failed.
        assertNotNull(withId(ok(task("GET_ENDED_TASK", null)).getJSONArray("DATA"), "taskID", taskID));
        assertNull(withId(ok(task("GET_RUNNING_TASK", null)).getJSONArray("DATA"), "taskID", taskID));
        assertNull(withId(ok(task("GET_FAILED_TASK", null)).getJSONArray("DATA"), "taskID", taskID));
        JSONObject delete = new JSONObject();
        delete.put("taskIDList", new long[] { taskID });
        ok(task("DELETE_TASK", delete));
        // After DELETE_TASK the task is no longer among the ended tasks.
        assertNull(withId(ok(task("GET_ENDED_TASK", null)).getJSONArray("DATA"), "taskID", taskID));
    }

    @Test
    void aRebootJobThatConnectsNoDeviceLetsTheNextJobHaveIt() throws Exception {
        long later = System.currentTimeMillis() + 3600000L;
        JSONObject reboot = new JSONObject();
        reboot.put("scheduleID", add(schedule("reboot first", "REBOOT", null, later)).getLong("scheduleID"));
        ok(task("RUN_SCHEDULE_NOW", reboot));
        // Gives the reboot job a second to start, so it takes the device first.
        Thread.sleep(1000);
        JSONObject manage = new JSONObject();
        manage.put("scheduleID", add(schedule("manage after", "MANAGE", null, later)).getLong("scheduleID"));
        ok(task("RUN_SCHEDULE_NOW", manage));
        // The manage job can finish within 60 s only if the reboot job, having connected nothing,
        // has let go of the device.
        assertNotNull(server.completedTask(admin, "Scheduled - Manage", 60), "the manage job still waits for the device");
    }

    @Test
    void anUpgradeScheduleWithoutFirmwareLeavesTheRunningTaskListAnswering() throws Exception {
        JSONObject upgrade = new JSONObject();
        // The body keeps its default pair with firmwareID 1 and uploads no firmware.
        upgrade.put("scheduleID", add(schedule("no firmware", "UPGRADE", null, System.currentTimeMillis() + 3600000L)).getLong("scheduleID"));
        ok(task("RUN_SCHEDULE_NOW", upgrade));
        Thread.sleep(2000);
        // Two seconds into that job, GET_RUNNING_TASK must still answer successfully.
        ok(task("GET_RUNNING_TASK", null));
    }

    @Test
    void anUpgradeJobThatConnectsNoDeviceRecordsItFailed() throws Exception {
        ok(server.upload(admin, WebApiTest.firmware("CPE210", false)));
        // Takes the firmwareID of the first entry in the firmware list for the pair below.
        long firmware = ok(server.call("/firmware/", admin, "GET_FIRMWARE_LIST", null)).getJSONArray("DATA").getJSONObject(0).getLong("firmwareID");
        JSONObject data = schedule("unreachable", "UPGRADE", null, System.currentTimeMillis() + 3600000L);
        data.put("pairList", JSONArray.fromObject("[{deviceID:" + device + ",firmwareID:" + firmware + "}]"));
        JSONObject run = new JSONObject();
        run.put("scheduleID", add(data).getLong("scheduleID"));
        ok(task("RUN_SCHEDULE_NOW", run));
        // Waits up to 60 s for the upgrade task; the firmware is deleted before the result is
        // checked, so a failed assertion still leaves no firmware behind.
        JSONObject done = server.completedTask(admin, "Scheduled - Upgrade", 60);
        // the other upgrade case needs no firmware
        ok(server.call("/firmware/", admin, "DELETE_FIRMWARE", JSONObject.fromObject("{firmwareIDList:[" + firmware + "]}")));
        // Here the failed list holds device objects, and the single entry must carry the test's
        // device ID.
        JSONArray failed = JSONObject.fromObject(done.getString("taskJsonString")).getJSONArray("failedDeviceList");
        assertEquals(1, failed.size());
        assertEquals(device, failed.getJSONObject(0).getLong("deviceID"));
    }

    @Test
    void storedSchedulesRunAfterARestart() throws Exception {
        // A one-time discovery 20 s ahead is stored before the restart, so it can only fire from
        // what the server stored.
        add(schedule("after restart", "DISCOVERY", null, System.currentTimeMillis() + 20000L));
        server.close();
        server.start();
        // The credential is fetched again after the restart and kept in the shared field for the
        // tests that follow.
        admin = server.credential("admin", "admin");
        assertNotNull(server.completedTask(admin, "Scheduled - Discovery", 90));
    }
}
