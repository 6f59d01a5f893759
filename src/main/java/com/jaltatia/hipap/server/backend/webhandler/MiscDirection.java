/*
 * Maps miscellaneous operation names, covering logout, heartbeat, mail configuration, profile and
 * server location requests, to handler classes and required roles. Reads need GUEST, while
 * validating an auth code and editing the server location need MANAGER.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.backend.webhandler.misc.EditMyProfileHandler;
import com.jaltatia.hipap.server.backend.webhandler.misc.EditServerLocationHandler;
import com.jaltatia.hipap.server.backend.webhandler.misc.GetMailConfigHandler;
import com.jaltatia.hipap.server.backend.webhandler.misc.GetMyProfileHandler;
import com.jaltatia.hipap.server.backend.webhandler.misc.GetServerLocationHandler;
import com.jaltatia.hipap.server.backend.webhandler.misc.HeartBeatHandler;
import com.jaltatia.hipap.server.backend.webhandler.misc.LogoutHandler;
import com.jaltatia.hipap.server.backend.webhandler.misc.ValidateAuthCodeHandler;
import com.jaltatia.hipap.server.db.model.Role;

enum MiscDirection implements Direction {

    LOGOUT(LogoutHandler.class, Role.GUEST),
    GET_MAIL_CFG(GetMailConfigHandler.class, Role.GUEST),
    VALIDATE_AUTH_CODE(ValidateAuthCodeHandler.class, Role.MANAGER),
    GET_MY_PROFILE(GetMyProfileHandler.class, Role.GUEST),
    /**
     * Editing one's own profile needs only GUEST, unlike editing the server location below.
     */
    EDIT_MY_PROFILE(EditMyProfileHandler.class, Role.GUEST),
    GET_SERVER_LOCATION(GetServerLocationHandler.class, Role.GUEST),
    EDIT_SERVER_LOCATION(EditServerLocationHandler.class, Role.MANAGER),
    HEART_BEAT(HeartBeatHandler.class, Role.GUEST);

    /**
     * Set once by the constructor; each constant's handler class and role come back through
     * getClazz and getAuthority.
     */
    private Class<?> clazz;
    private Role authority;

    MiscDirection(Class<?> clazz, Role authority) {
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
