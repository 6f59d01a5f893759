/*
 * Rewrites every stored device's SSH password through the device DAO, inside the transaction
 * opened by AbstractUpgradeData.
 */
package com.jaltatia.hipap.server.backend.data.upgrade.v206;

import com.jaltatia.hipap.server.backend.data.upgrade.AbstractUpgradeData;
import com.jaltatia.hipap.server.db.DAO.DeviceDAO;
import com.jaltatia.hipap.server.db.model.Device;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;

public class UpgradeDevice extends AbstractUpgradeData {

    @Override
    protected void doUpgrade(EntityManager em) throws Exception {
        DeviceDAO deviceDAO = new DeviceDAO(em);
        List<Device> deviceList = deviceDAO.getDeviceList();
        // CollectionUtils.isEmpty is true for a null list as well as an empty one, so with no
        // devices the step commits without changes.
        if (CollectionUtils.isEmpty(deviceList)) {
            return;
        }
        logger.debug("upgrade devices");
        for (Device device : deviceList) {
            // edit ssh password
            deviceDAO.editDeviceSshPassword(device);
        }
    }

}
