/*
 * Maps schedule and task operation names to handler classes and the role needed to run them.
 * Adding, editing, deleting, activating, deactivating and running schedules, and deleting tasks,
 * need MANAGER. Listing schedules and every task query need GUEST.
 */
package com.jaltatia.hipap.server.backend.webhandler;

import com.jaltatia.hipap.server.backend.webhandler.schedule.ActivateScheduleHandler;
import com.jaltatia.hipap.server.backend.webhandler.schedule.AddScheduleHandler;
import com.jaltatia.hipap.server.backend.webhandler.schedule.DeactivateScheduleHandler;
import com.jaltatia.hipap.server.backend.webhandler.schedule.DeleteScheduleHandler;
import com.jaltatia.hipap.server.backend.webhandler.schedule.DeleteTaskHandler;
import com.jaltatia.hipap.server.backend.webhandler.schedule.EditScheduleHandler;
import com.jaltatia.hipap.server.backend.webhandler.schedule.GetCompletedTaskHandler;
import com.jaltatia.hipap.server.backend.webhandler.schedule.GetEndedTaskHandler;
import com.jaltatia.hipap.server.backend.webhandler.schedule.GetFailedTaskHandler;
import com.jaltatia.hipap.server.backend.webhandler.schedule.GetRunningTaskHandler;
import com.jaltatia.hipap.server.backend.webhandler.schedule.GetScheduleListHandler;
import com.jaltatia.hipap.server.backend.webhandler.schedule.RunScheduleHandler;
import com.jaltatia.hipap.server.db.model.Role;

enum TaskDirection implements Direction {

    ADD_SCHEDULE(AddScheduleHandler.class, Role.MANAGER),
    GET_SCHEDULE_LIST(GetScheduleListHandler.class, Role.GUEST),
    DELETE_SCHEDULE(DeleteScheduleHandler.class, Role.MANAGER),
    EDIT_SCHEDULE(EditScheduleHandler.class, Role.MANAGER),
    ACTIVATE_SCHEDULE(ActivateScheduleHandler.class, Role.MANAGER),
    DEACTIVATE_SCHEDULE(DeactivateScheduleHandler.class, Role.MANAGER),
    /**
     * The request name is RUN_SCHEDULE_NOW while its handler is RunScheduleHandler, so clients
     * must send the enum name exactly, since valueOf matches it character for character.
     */
    RUN_SCHEDULE_NOW(RunScheduleHandler.class, Role.MANAGER),
    /**
     * The four task queries split tasks by state (running, ended, completed and failed), each with
     * its own handler.
     */
    GET_RUNNING_TASK(GetRunningTaskHandler.class, Role.GUEST),
    GET_ENDED_TASK(GetEndedTaskHandler.class, Role.GUEST),
    GET_COMPLETED_TASK(GetCompletedTaskHandler.class, Role.GUEST),
    GET_FAILED_TASK(GetFailedTaskHandler.class, Role.GUEST),
    DELETE_TASK(DeleteTaskHandler.class, Role.MANAGER);

    /**
     * Set once per constant by the constructor and read back through getClazz and getAuthority.
     */
    private Class<?> clazz;
    private Role authority;

    TaskDirection(Class<?> clazz, Role authority) {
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
