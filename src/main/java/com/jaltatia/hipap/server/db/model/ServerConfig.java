/*
 * JPA entity for SERVERCONFIG whose id is assigned by hand, with no generator. The id defaults to
 * 1, so a newly built ServerConfig points at the same row as the stored one unless setId changes
 * it.
 */
package com.jaltatia.hipap.server.db.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The server's own settings in the SERVERCONFIG table: a single row with id 1 holding the server
 * location.
 */
@Entity
@Table(name = "SERVERCONFIG")
public class ServerConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID", nullable = false)
	private Long id = 1L;

	/**
	 * Longitude and latitude are stored as text of up to 64 characters without a range check.
	 * Validator's range checks take doubles, so callers parse first.
	 */
	@Column(name = "LONGITUDE", length = 64)
	private String longitude;

	@Column(name = "LATITUDE", length = 64)
	private String latitude;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
}
