/*
 * Maps each account request name to its handler class and the lowest role allowed to call it; all
 * four here need ADMIN.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.backend.webhandler.account.AddUserHandler;
import com.jaltatia.hipap.server.backend.webhandler.account.DeleteUserHandler;
import com.jaltatia.hipap.server.backend.webhandler.account.EditUserHandler;
import com.jaltatia.hipap.server.backend.webhandler.account.GetUserListHandler;
import com.jaltatia.hipap.server.db.model.Role;

/**
 * Constant names are the exact REQUEST values the account dispatcher accepts.
 */
enum AccountDirection implements Direction {
    GET_USER_LIST(GetUserListHandler.class, Role.ADMIN),
    ADD_USER(AddUserHandler.class, Role.ADMIN),
    DELETE_USER(DeleteUserHandler.class, Role.ADMIN),
    EDIT_USER(EditUserHandler.class, Role.ADMIN);
    

    /**
     * Set once by the constructor and read through getClazz and getAuthority.
     */
    private Class<?> clazz = null;
    private Role authority = null;

    private AccountDirection(Class<?> clazz, Role authority) {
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
