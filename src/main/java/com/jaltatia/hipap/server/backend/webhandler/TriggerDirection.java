/*
 * Maps rule and event operation names to handler classes and required roles. Listing rules and
 * listing events need GUEST. Adding, editing, deleting, activating, deactivating and firing rules,
 * and checking or deleting events, need MANAGER.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.backend.webhandler.trigger.ActivateRuleHandler;
import com.jaltatia.hipap.server.backend.webhandler.trigger.AddRuleHandler;
import com.jaltatia.hipap.server.backend.webhandler.trigger.CheckEventHandler;
import com.jaltatia.hipap.server.backend.webhandler.trigger.DeactivateRuleHandler;
import com.jaltatia.hipap.server.backend.webhandler.trigger.DeleteEventHandler;
import com.jaltatia.hipap.server.backend.webhandler.trigger.DeleteRuleHandler;
import com.jaltatia.hipap.server.backend.webhandler.trigger.EditRuleHandler;
import com.jaltatia.hipap.server.backend.webhandler.trigger.GetEventListHandler;
import com.jaltatia.hipap.server.backend.webhandler.trigger.GetRuleListHandler;
import com.jaltatia.hipap.server.backend.webhandler.trigger.TriggerRuleHandler;
import com.jaltatia.hipap.server.db.model.Role;

enum TriggerDirection implements Direction {

    GET_RULE_LIST(GetRuleListHandler.class, Role.GUEST),
    ADD_RULE(AddRuleHandler.class, Role.MANAGER),
    EDIT_RULE(EditRuleHandler.class, Role.MANAGER),
    DELETE_RULE(DeleteRuleHandler.class, Role.MANAGER),
    ACTIVATE_RULE(ActivateRuleHandler.class, Role.MANAGER),
    DEACTIVATE_RULE(DeactivateRuleHandler.class, Role.MANAGER),
    /**
     * The request name GO_RULE maps to TriggerRuleHandler, so a client must send GO_RULE, not a
     * name based on the handler class, to fire a rule.
     */
    GO_RULE(TriggerRuleHandler.class, Role.MANAGER),
    GET_EVENT_LIST(GetEventListHandler.class, Role.GUEST),
    CHECK_EVENT(CheckEventHandler.class, Role.MANAGER),
    DELETE_EVENT(DeleteEventHandler.class, Role.MANAGER);

    /**
     * Fixed per constant by the constructor and returned through getClazz and getAuthority.
     */
    private Class<?> clazz;
    private Role authority;

    TriggerDirection(Class<?> clazz, Role authority) {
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
