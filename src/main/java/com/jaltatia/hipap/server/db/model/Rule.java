/*
 * Maps a rule to the RULE table, with the device IDs it watches kept in a separate RULE_DEVICELIST
 * table keyed by RULEID. Each rule pairs a fromState and a toState of DeviceState, stored by
 * constant name, with an action string and an optional group name. The action is the only field
 * transformed on its way in and out: setAction passes it through AES encryption before storing it,
 * and getAction decrypts it when it is read.
 */
package com.jaltatia.hipap.server.db.model;

import com.jaltatia.hipap.server.backend.util.AES;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.validator.Length;

/**
 * <b>File:</b> Rule.java<br>
 * <b>Description:</b> A rule entity in db, contains all information
 * of a rule: the devices or group it watches, the state change from
 * fromState to toState, and the action to take.<br>
 */
@Entity
@Table(name="RULE")
public class Rule implements Serializable {
    /**
     * Hibernate's increment strategy reads the highest RULEID once and then counts up in memory.
     */
    @GenericGenerator(name="generator", strategy="increment")
    @Id @GeneratedValue(generator="generator")
    @Column(name = "RULEID", nullable = false)
    private Long ruleID;

    /**
     * The validator annotation rejects an empty name or one longer than 50 characters; the column
     * definition matches that maximum and forbids null.
     */
    @Column(name = "RULENAME", length = 50, nullable = false)
    @Length(min = 1, max = 50)
    private String ruleName;

    /**
     * Each element becomes a (RULE_RULEID, DEVICELIST) row in RULE_DEVICELIST. An element
     * collection loads lazily by default, so the list must be read while its session is open.
     */
    @ElementCollection
    @CollectionTable(name = "RULE_DEVICELIST",
            joinColumns = @JoinColumn(name = "RULE_RULEID",
            table = "RULE", referencedColumnName = "RULEID"))
    @Column(name = "DEVICELIST")
    private List<Long> deviceList;

    /**
     * EnumType.STRING stores the constant name, so renaming a DeviceState constant breaks existing
     * rows while reordering the constants does not; the names must fit in 20 characters.
     */
    @Column(name = "FROMSTATE", length = 20, nullable = false)
    @Enumerated(EnumType.STRING)
    private DeviceState fromState;

    @Column(name = "TOSTATE", length = 20, nullable = false)
    @Enumerated(EnumType.STRING)
    private DeviceState toState;

    /**
     * A Boolean, so it can be null as well as true or false, and callers unboxing it must handle
     * null.
     */
    @Column(name = "ISACTIVE")
    private Boolean isActive;

    @Column(name = "CREATOR")
    private String creator;

    //action is a JsonString stored AES-encrypted, its length is at most 2^16 -1
    @Column(name = "ACTION", length = 65535, nullable = false)
    private String action;

    /**
     * Optional, unlike the state and action columns, and limited to 50 characters.
     */
    @Column(name = "DEVICEGROUP", length = 50)
    private String group;

    public Rule() {
        super();
    }

    public Long getRuleID() {
        return ruleID;
    }

    public void setRuleID(Long ruleID) {
        this.ruleID = ruleID;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public List<Long> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List<Long> deviceList) {
        this.deviceList = deviceList;
    }

    public DeviceState getFromState() {
        return fromState;
    }

    public void setFromState(DeviceState fromState) {
        this.fromState = fromState;
    }

    public DeviceState getToState() {
        return toState;
    }

    public void setToState(DeviceState toState) {
        this.toState = toState;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Builds a new AES instance on each call and decrypts the stored value. If anything throws,
     * the stored text is returned unchanged.
     */
    public String getAction() {
        try {
            AES aes = new AES();
            return aes.decrypt(action);
        } catch(Exception e) {
            return action;
        }
    }

    /**
     * The column stores the encrypted output, so the 65535-character limit applies to the
     * encrypted text, not to the JSON passed in.
     */
    public void setAction(String actionJsonString) {
        try {
            AES aes = new AES();
            action = aes.encrypt(actionJsonString);
        } catch (Exception e) {
            action = actionJsonString;
        }
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
