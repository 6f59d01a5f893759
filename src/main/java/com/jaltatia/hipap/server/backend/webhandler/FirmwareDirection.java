/*
 * Maps each firmware request name to its handler class and the lowest role allowed to call it.
 * Reading the firmware list or tree is open to every role, while deleting, activating,
 * deactivating and editing the tree need MANAGER or ADMIN.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.backend.webhandler.firmware.ActivateFirmwareHandler;
import com.jaltatia.hipap.server.backend.webhandler.firmware.DeactivateFirmwareHandler;
import com.jaltatia.hipap.server.backend.webhandler.firmware.DeleteFirmwareHandler;
import com.jaltatia.hipap.server.backend.webhandler.firmware.EditFirmwareTreeHandler;
import com.jaltatia.hipap.server.backend.webhandler.firmware.GetFirmwareListHandler;
import com.jaltatia.hipap.server.backend.webhandler.firmware.GetFirmwareTreeHandler;
import com.jaltatia.hipap.server.db.model.Role;

/**
 * Constant names are the exact REQUEST values the firmware dispatcher accepts.
 */
enum FirmwareDirection implements Direction {
    GET_FIRMWARE_LIST(GetFirmwareListHandler.class, Role.GUEST),
    DELETE_FIRMWARE(DeleteFirmwareHandler.class, Role.MANAGER),
    ACTIVATE_FIRMWARE(ActivateFirmwareHandler.class, Role.MANAGER),
    DEACTIVATE_FIRMWARE(DeactivateFirmwareHandler.class, Role.MANAGER),
    GET_FIRMWARE_TREE(GetFirmwareTreeHandler.class, Role.GUEST),
    EDIT_FIRMWARE_TREE(EditFirmwareTreeHandler.class, Role.MANAGER);

    /**
     * Set once by the constructor and read through getClazz and getAuthority.
     */
    private Class<?> clazz = null;
    private Role authority = null;

    private FirmwareDirection(Class<?> clazz, Role authority) {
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
