/*
 * Plain bean for one metric: a date, an optional MetricGeolocation and four string fields, with a
 * local row id kept out of serialization.
 */
package com.pelvonia.sdk.model;

import java.util.Date;

/**
 * One device metric, stored in the metrics table until the platform accepts it.
 */
public class Metric {

	/**
	 * Local row id; transient, so it is not sent in a Metrics batch.
	 */
	private transient long id;
	private Date date;
	/**
	 * May be null, or may hold a null latitude and longitude when there was no fix.
	 */
	private MetricGeolocation geolocation;
	/**
	 * Category, type, subtype and value are free strings; nothing here checks them.
	 */
	private String category;
	private String type;
	private String subtype;
	/**
	 * A String even for numeric readings, so any conversion happens where the value is read.
	 */
	private String value;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public MetricGeolocation getGeolocation() {
		return geolocation;
	}

	public void setGeolocation(MetricGeolocation geolocation) {
		this.geolocation = geolocation;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
