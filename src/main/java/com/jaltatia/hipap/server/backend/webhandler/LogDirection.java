/*
 * Maps each log operation name to its handler class and the role required to run it; listing and
 * downloading need GUEST, deleting and clearing need ADMIN.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.backend.webhandler.log.ClearAllLogHandler;
import com.jaltatia.hipap.server.backend.webhandler.log.DeleteLogHandler;
import com.jaltatia.hipap.server.backend.webhandler.log.DownloadLogHandler;
import com.jaltatia.hipap.server.backend.webhandler.log.GetLogListHandler;
import com.jaltatia.hipap.server.db.model.Role;

enum LogDirection implements Direction {

    GET_LOG_LIST(GetLogListHandler.class, Role.GUEST),
    DELETE_LOG(DeleteLogHandler.class, Role.ADMIN),
    CLEAR_ALL_LOG(ClearAllLogHandler.class, Role.ADMIN),
    DOWNLOAD_LOG(DownloadLogHandler.class, Role.GUEST);

    private Class<?> clazz;
    /**
     * Role fixed for the operation by the constructor and returned by getAuthority.
     */
    private Role authority;

    LogDirection(Class<?> clazz, Role authority) {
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
