/*
 * Maps a row of the TREE table that stores one tree serialized as JSON text, along with a type
 * label. The label is required and holds at most 20 characters. The one-argument constructor sets
 * only the JSON, so treeType must still be set before saving, because its column does not allow
 * null.
 */
package com.jaltatia.hipap.server.db.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * <b>File:</b> Tree.java<br>
 * <b>Description:</b> Tree entity of db, holds a tree of the given type
 * as a JSON string.<br>
 */
@Entity
@Table(name = "TREE")
public class Tree implements Serializable {
    @GenericGenerator(name = "generator", strategy = "increment")
    @Id
    @GeneratedValue(generator = "generator")
    @Column(name = "TREEID", nullable = false)
    private Long treeID;

    /**
     * The type label is a free String, not an enum, so this class does not check its values.
     */
    @Column(name = "TREETYPE", length = 20, nullable = false)
    private String treeType;

    //treeJsonString is a JsonString, its length is at most 2^16 -1
    @Column(name = "TREEJSONSTRING", length = 65535)
    private String treeJsonString;

    /**
     * Hibernate needs this no-argument constructor to create instances before it fills their
     * fields from a row.
     */
    public Tree() {
        super();
    }

    /**
     * Leaves treeID to the increment generator and treeType to a later setTreeType call.
     */
    public Tree(String treeJsonString) {
        super();
        this.treeJsonString = treeJsonString;
    }

    public Long getTreeID() {
        return treeID;
    }

    public void setTreeID(Long treeID) {
        this.treeID = treeID;
    }

    public String getTreeJsonString() {
        return treeJsonString;
    }

    public void setTreeJsonString(String treeJsonString) {
        this.treeJsonString = treeJsonString;
    }

    public String getTreeType() {
        return treeType;
    }

    public void setTreeType(String treeType) {
        this.treeType = treeType;
    }

}
