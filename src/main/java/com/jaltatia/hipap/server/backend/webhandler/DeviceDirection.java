/*
 * Maps each device request name to its handler class and the lowest role allowed to call it. GUEST
 * entries are open to every role, MANAGER entries need MANAGER or ADMIN, and none here needs
 * ADMIN.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.backend.webhandler.device.AddDeviceHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.ConnectDeviceHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.DeleteDeviceHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.DisconnectDeviceHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.DiscoveryHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.DiscoveryPollingHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.DiscoveryStopHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.EditChartOptionHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.EditDeviceHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.EditDeviceLocationHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.EditDeviceLoginCredentialHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.EditDeviceTreeHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.EditDeviceWirelessCfgHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.GetChartOptionHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.GetDeviceListHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.GetDeviceTreeHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.GetDeviceWirelessCfgHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.IPScanHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.IPScanPollingHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.PingDeviceHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.PingDevicePollingHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.RebootDeviceHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.RebootDevicePollingHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.UpgradeDeviceHandler;
import com.jaltatia.hipap.server.backend.webhandler.device.UpgradeDevicePollingHandler;
import com.jaltatia.hipap.server.db.model.Role;

enum DeviceDirection implements Direction {
    /**
     * Listing devices is open to every role.
     */
    GET_DEVICE_LIST(GetDeviceListHandler.class, Role.GUEST),
    /**
     * Changes to the device set and its settings, from here through EDIT_DEVICE_WIRELESS_CFG, need
     * MANAGER or ADMIN.
     */
    ADD_DEVICE(AddDeviceHandler.class, Role.MANAGER),
    DELETE_DEVICE(DeleteDeviceHandler.class, Role.MANAGER),
    EDIT_DEVICE(EditDeviceHandler.class, Role.MANAGER),
    EDIT_DEVICE_LOCATION(EditDeviceLocationHandler.class, Role.MANAGER),
    EDIT_DEVICE_LOGIN_CREDENTIAL(EditDeviceLoginCredentialHandler.class, Role.MANAGER),
    /**
     * Unlike the other reads here, reading the wireless configuration needs MANAGER, the same as
     * editing it.
     */
    GET_DEVICE_WIRELESS_CFG(GetDeviceWirelessCfgHandler.class, Role.MANAGER),
    EDIT_DEVICE_WIRELESS_CFG(EditDeviceWirelessCfgHandler.class, Role.MANAGER),
    /**
     * Reading the device tree is GUEST while editing it needs MANAGER.
     */
    GET_DEVICE_TREE(GetDeviceTreeHandler.class, Role.GUEST),
    EDIT_DEVICE_TREE(EditDeviceTreeHandler.class, Role.MANAGER),
    /**
     * Discovery start, polling and stop are all GUEST, so any role can run a whole discovery
     * cycle.
     */
    DISCOVERY(DiscoveryHandler.class, Role.GUEST),
    DISCOVERY_POLLING(DiscoveryPollingHandler.class, Role.GUEST),
    DISCOVERY_STOP(DiscoveryStopHandler.class, Role.GUEST),
    /**
     * IP scan and its polling are both GUEST.
     */
    IPSCAN(IPScanHandler.class, Role.GUEST),
    IPSCAN_POLLING(IPScanPollingHandler.class, Role.GUEST),
    /**
     * Connecting, disconnecting, rebooting and upgrading need MANAGER.
     */
    CONNECT_DEVICE(ConnectDeviceHandler.class, Role.MANAGER), 
    DISCONNECT_DEVICE(DisconnectDeviceHandler.class, Role.MANAGER), 
    REBOOT_DEVICE(RebootDeviceHandler.class, Role.MANAGER), 
    /**
     * Polling for reboot and upgrade progress also needs MANAGER, matching the action it follows,
     * so a GUEST cannot poll either.
     */
    REBOOT_DEVICE_POLLING(RebootDevicePollingHandler.class, Role.MANAGER),
    UPGRADE_DEVICE(UpgradeDeviceHandler.class, Role.MANAGER), 
    UPGRADE_DEVICE_POLLING(UpgradeDevicePollingHandler.class, Role.MANAGER),
    /**
     * Ping and its polling are GUEST.
     */
    PING(PingDeviceHandler.class, Role.GUEST),
    PING_POLLING(PingDevicePollingHandler.class, Role.GUEST),
    /**
     * Both chart option entries are GUEST, so any role may read and edit chart options.
     */
    GET_CHART_OPTIONS(GetChartOptionHandler.class, Role.GUEST),
    EDIT_CHART_OPTIONS(EditChartOptionHandler.class, Role.GUEST);
    
    /**
     * Set once by the constructor and read through getClazz and getAuthority.
     */
    private Class<?> clazz = null;
    private Role authority = null;

    private DeviceDirection(Class<?> clazz, Role authority) {
        this.clazz = clazz;
        this.authority = authority;
    }

    @Override
    public Class<?> getClazz() {
        return clazz;
    }

    @Override
    public Role getAuthority() {
        return authority;
    }
}
