package com.jaltatia.hipap.server.backend;

import static com.jaltatia.hipap.server.TestServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.hipap.server.TestDevices;
import com.jaltatia.hipap.server.TestServer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Devices through the web API, against two stand-in devices in their namespaces: inventory,
 * discovery, IP scan, ping, device tree and chart options.
 */
public class DeviceInventoryTest {
    static TestServer server;
    static TestDevices devices;
    static String admin;

    @BeforeAll
    static void start() throws Exception {
        devices = new TestDevices();
        devices.start(1);
        devices.start(2);
        server = TestServer.started(9321);
        admin = server.credential("admin", "admin");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        devices.close();
    }

    /**
     * Every request goes to /device/ with the admin credential. The result is the reply's JSON, or
     * an object holding only HTTP and the status when that is not 200.
     */
    static JSONObject device(String request, Object data) throws Exception {
        return server.call("/device/", admin, request, data);
    }

    /** Devices of the list by IP address. */
    static Map<String, JSONObject> deviceList() throws Exception {
        // LinkedHashMap keeps the list's order; if two entries share an IP address, only the later
        // one is kept.
        Map<String, JSONObject> byIp = new LinkedHashMap<String, JSONObject>();
        JSONArray list = ok(device("GET_DEVICE_LIST", null)).getJSONArray("DATA");
        for (int i = 0; i < list.size(); i++) {
            byIp.put(list.getJSONObject(i).getString("ipAddress"), list.getJSONObject(i));
        }
        return byIp;
    }

    /** Starts a discovery or IP scan and polls it until it ends; returns its task. */
    static JSONObject runTask(String request, String polling, Object data) throws Exception {
        // The starting request answers with the task's uuid, which each polling request sends
        // back.
        String uuid = ok(device(request, data)).getJSONObject("DATA").getString("uuid");
        JSONObject uuidData = JSONObject.fromObject("{uuid:'" + uuid + "'}");
        // Polls at most 120 times, one second apart, so about two minutes, before failing.
        for (int i = 0; i < 120; i++) {
            Thread.sleep(1000);
            JSONObject task = ok(device(polling, uuidData)).getJSONObject("DATA");
            // optString does not throw while taskState is absent; a missing state counts as still
            // running.
            if ("COMPLETED".equals(task.optString("taskState"))) {
                return task;
            }
        }
        throw new AssertionError(request + " did not end");
    }

    static String macs(JSONArray list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            // A space after each MAC lets two lists be joined and searched with contains.
            s.append(list.getJSONObject(i).getString("macAddress")).append(' ');
        }
        return s.toString();
    }

    /**
     * Fetches the whole list again on each call, so it sees devices stored since the previous
     * call.
     */
    static JSONObject byMac(String mac) throws Exception {
        for (JSONObject d : deviceList().values()) {
            if (d.getString("macAddress").equals(mac)) {
                return d;
            }
        }
        throw new AssertionError(mac + " not listed");
    }

    /**
     * If no device has that address, get returns null and the call throws NullPointerException.
     */
    static long idOf(String ip) throws Exception {
        return deviceList().get(ip).getLong("deviceID");
    }

    @Test
    void discoveryFindsStoresAndThenRecognisesTheDevices() throws Exception {
        // A device may be new, or already stored if another test stored it first. Both result
        // lists are therefore joined before checking for the two MACs.
        JSONObject found = runTask("DISCOVERY", "DISCOVERY_POLLING", null).getJSONObject("taskJsonString");
        String seen = macs(found.getJSONArray("newDevicesList")) + macs(found.getJSONArray("existedDevicesList"));
        assertTrue(seen.contains("02-00-00-00-00-01") && seen.contains("02-00-00-00-00-02"), seen);

        JSONObject one = byMac("02-00-00-00-00-01");
        assertEquals(TestDevices.address(1), one.getString("ipAddress"));
        assertEquals("AP-1", one.getString("deviceName"));
        assertEquals("02-00-00-00-00-01", one.getString("macAddress"));
        assertEquals("1.0.1 Build 20261201 Rel. 42421", one.getString("version"));
        assertEquals("site-1", one.getString("essid"));
        assertEquals(560, one.getInt("cpuMax"));
        assertEquals("WIRED", one.getString("uplinkType"));
        assertEquals("AP-2", byMac("02-00-00-00-00-02").getString("deviceName"));

        // A second discovery must report no new device and list both as existing, so the stored
        // devices are recognised.
        JSONObject again = runTask("DISCOVERY", "DISCOVERY_POLLING", null).getJSONObject("taskJsonString");
        assertEquals("[]", again.getJSONArray("newDevicesList").toString());
        String existed = macs(again.getJSONArray("existedDevicesList"));
        assertTrue(existed.contains("02-00-00-00-00-01") && existed.contains("02-00-00-00-00-02"), existed);
    }

    @Test
    void discoveryStopCancelsARunningDiscovery() throws Exception {
        String uuid = ok(device("DISCOVERY", null)).getJSONObject("DATA").getString("uuid");
        JSONObject uuidData = JSONObject.fromObject("{uuid:'" + uuid + "'}");
        // Two seconds let the discovery get under way. After the stop, polling the same uuid
        // reports that no task is running.
        Thread.sleep(2000);
        assertEquals("DISCOVERY_HANDLER.TASK_CANCELLED", ok(device("DISCOVERY_STOP", uuidData)).getString("DATA"));
        assertEquals("DISCOVERY_HANDLER.NO_RUNNING_TASK", device("DISCOVERY_POLLING", uuidData).getString("ERR_MSG"));
        // Waits six seconds before the test ends, leaving time after the stop before another task
        // starts.
        Thread.sleep(6000);
    }

    @Test
    void ipScanOfTheNamespaceRangeFindsTheDevices() throws Exception {
        JSONObject found = runTask("IPSCAN", "IPSCAN_POLLING", JSONObject.fromObject("{range:'10.99.0.0/24'}"))
                .getJSONObject("taskJsonString");
        String seen = macs(found.getJSONArray("newDevicesList")) + macs(found.getJSONArray("existedDevicesList"));
        assertTrue(seen.contains("02-00-00-00-00-01") && seen.contains("02-00-00-00-00-02"), seen);
    }

    @Test
    void devicesAreAddedEditedAndDeleted() throws Exception {
        // 300 is above 255 in the last octet, and the request is refused with HTTP 400.
        assertEquals(400, device("ADD_DEVICE", JSONObject.fromObject("{ipAddress:'10.99.0.300',description:'x'}")).getInt("HTTP"));
        ok(device("ADD_DEVICE", JSONObject.fromObject("{ipAddress:'10.99.0.60',description:'spare',sshUsername:'admin',sshPassword:'admin',sshPort:22}")));
        // The new ID is read back from the list, since only OK is checked in the add reply.
        long id = idOf("10.99.0.60");

        JSONObject edit = JSONObject.fromObject("{ipAddress:'10.99.0.61',description:'moved'}");
        // EDIT_DEVICE names the device by deviceID and may change its address; afterwards the list
        // holds it under 10.99.0.61.
        edit.put("deviceID", id);
        ok(device("EDIT_DEVICE", edit));
        assertEquals("moved", deviceList().get("10.99.0.61").getString("description"));

        JSONObject place = JSONObject.fromObject("{longitude:120.25,latitude:23.5}");
        place.put("deviceIDList", new long[] { id });
        ok(device("EDIT_DEVICE_LOCATION", place));
        // The longitude sent as the number 120.25 comes back as the string "120.25".
        assertEquals("120.25", deviceList().get("10.99.0.61").getString("longitude"));

        JSONObject login = JSONObject.fromObject("{sshUsername:'root',sshPassword:'secret',sshPort:2222}");
        login.put("deviceIDList", new long[] { id });
        ok(device("EDIT_DEVICE_LOGIN_CREDENTIAL", login));
        JSONObject stored = deviceList().get("10.99.0.61");
        assertEquals("root", stored.getString("sshUsername"));
        assertEquals(2222, stored.getInt("sshPort"));

        JSONObject ids = new JSONObject();
        ids.put("deviceIDList", new long[] { id });
        ok(device("DELETE_DEVICE", ids));
        // After deletion the address no longer appears in the list.
        assertTrue(!deviceList().containsKey("10.99.0.61"));
    }

    @Test
    void pingReportsEachDeviceAndLossWhereNoneAnswers() throws Exception {
        ok(device("ADD_DEVICE", JSONObject.fromObject("{ipAddress:'" + TestDevices.address(1) + "',description:'one'}")));
        ok(device("ADD_DEVICE", JSONObject.fromObject("{ipAddress:'10.99.0.70',description:'nobody'}")));
        // 999 matches no stored device, and a list with only unknown IDs is refused with
        // EMPTY_DEVICE_LIST.
        JSONObject data = JSONObject.fromObject("{count:2,timeout:1,deviceIDList:[999]}");
        assertEquals("PING_HANDLER.EMPTY_DEVICE_LIST", device("PING", data).getString("ERR_MSG"));
        // an ID with no device is left out
        data.put("deviceIDList", new long[] { 999, idOf(TestDevices.address(1)), idOf("10.99.0.70") });
        String uuid = ok(device("PING", data)).getJSONObject("DATA").getString("uuid");
        JSONObject result = null;
        // Polling stops after 30 tries even if the task is not yet COMPLETED.
        for (int i = 0; i < 30 && (result == null || !"COMPLETED".equals(result.optString("taskState"))); i++) {
            Thread.sleep(1000);
            result = ok(device("PING_POLLING", JSONObject.fromObject("{uuid:'" + uuid + "'}"))).getJSONObject("DATA");
        }
        Map<String, JSONObject> byIp = new HashMap<String, JSONObject>();
        JSONArray pairs = result.getJSONArray("pingPairList");
        for (int i = 0; i < pairs.size(); i++) {
            byIp.put(pairs.getJSONObject(i).getString("ip"), pairs.getJSONObject(i));
        }
        assertEquals(2, pairs.size());
        assertEquals("2", byIp.get(TestDevices.address(1)).getString("received"));
        assertEquals("0.0", byIp.get(TestDevices.address(1)).getString("lossRate"));
        assertEquals("100.0", byIp.get("10.99.0.70").getString("lossRate"));
        assertEquals("N/A", byIp.get("10.99.0.70").getString("rtt"));
        // The finished ping must also appear among the completed tasks, found by a name starting
        // with Ping, within 5 seconds.
        JSONObject stored = server.completedTask(admin, "Ping", 5);
        assertEquals(uuid, stored == null ? null : stored.getString("uuid"), "the ping task is stored");
    }

    @Test
    void deviceTreeKeepsManualAndAutoGroups() throws Exception {
        // Sends one manual group holding device IDs 7 and 8 and one auto group whose simple rule
        // matches device names starting with AP.
        JSONObject edit = JSONObject.fromObject("{manualTree:{children:[{uuid:'m-1',name:'Roof'}]},"
                + "autoTree:{children:[{uuid:'a-1',name:'APs'}]},"
                + "new:[{uuid:'m-1',name:'Roof',type:'Manual',deviceIDList:[7,8]},"
                + "{uuid:'a-1',name:'APs',type:'Auto',expression:{type:'simple',field:'deviceName',comparator:'STARTWITH',value:'AP'}}]}");
        ok(device("EDIT_DEVICE_TREE", edit));
        JSONObject tree = ok(device("GET_DEVICE_TREE", null)).getJSONObject("DATA");
        JSONArray manual = tree.getJSONObject("manualTree").getJSONArray("children");
        JSONArray auto = tree.getJSONObject("autoTree").getJSONArray("children");
        // Reading the tree back shows that both kinds are kept: the manual group's IDs and the
        // auto rule's value.
        assertEquals(1, manual.size());
        assertEquals("[7,8]", manual.getJSONObject(0).getJSONArray("deviceIDList").toString());
        assertEquals("AP", auto.getJSONObject(0).getJSONObject("expression").getString("value"));
    }

    @Test
    void chartOptionsAreStoredPerDevice() throws Exception {
        // Options stored for device 5 come back for device 5, while device 6, with nothing stored,
        // gets an empty list.
        JSONObject options = JSONObject.fromObject("{deviceID:5,data:[{chart:'cpu',visible:true}]}");
        ok(device("EDIT_CHART_OPTIONS", options));
        assertEquals("cpu", ok(device("GET_CHART_OPTIONS", JSONObject.fromObject("{deviceID:5}")))
                .getJSONArray("DATA").getJSONObject(0).getString("chart"));
        assertEquals("[]", ok(device("GET_CHART_OPTIONS", JSONObject.fromObject("{deviceID:6}"))).getJSONArray("DATA").toString());
    }
}
