/*
 * Pairs a handler class with the lowest role needed to run it.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.db.model.Role;

public interface Direction {
    public Class<?> getClazz();
    public Role getAuthority();

}
