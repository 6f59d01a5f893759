/*
 * Contract for one data-upgrade step, run by calling upgrade once.
 */
package com.jaltatia.hipap.server.backend.data.upgrade;

public interface IUpgradeData {
    void upgrade();
}
