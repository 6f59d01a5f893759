/*
 * Runs the four data-upgrade steps once, in a fixed order: users, devices, mail config, then
 * rules. Each step commits or rolls back on its own, so a failing step is only logged and the
 * following steps still run.
 */
package com.jaltatia.hipap.server.backend.data.upgrade;

import com.jaltatia.hipap.server.backend.data.upgrade.v206.UpgradeDevice;
import com.jaltatia.hipap.server.backend.data.upgrade.v206.UpgradeMailConfig;
import com.jaltatia.hipap.server.backend.data.upgrade.v206.UpgradeRule;
import com.jaltatia.hipap.server.backend.data.upgrade.v206.UpgradeUser;

public class DataInitService {
    public static void initData() {
        IUpgradeData upgradeStep;
        upgradeStep = new UpgradeUser();
        upgradeStep.upgrade();
        upgradeStep = new UpgradeDevice();
        upgradeStep.upgrade();
        upgradeStep = new UpgradeMailConfig();
        upgradeStep.upgrade();
        upgradeStep = new UpgradeRule();
        upgradeStep.upgrade();
    }
}
