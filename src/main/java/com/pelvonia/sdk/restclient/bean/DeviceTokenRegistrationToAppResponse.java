/*
 * Holds the record returned when a device push token is registered to an app, as a BaseApiResponse
 * subtype with a getter and setter per field. Field and accessor names keep their snake_case and
 * leading-underscore forms as they stand.
 */
package com.pelvonia.sdk.restclient.bean;

import java.util.Date;
import java.util.List;

public class DeviceTokenRegistrationToAppResponse extends BaseApiResponse{
	
	private String contact_id;
	private Date created_at;
	/**
	 * Coordinates are kept as strings here, not parsed into numbers.
	 */
	private String lat;
	/**
	 * Primitive int, so it reads 0 when never set, while blacklisted is a Boolean that stays null
	 * until set.
	 */
	private int type_cd;
	private Date updated_at;
	private String lng;
	
	private String device_push_token;
	private Boolean blacklisted;
	private String app_id;
	private String _id;
	private List<String> _keywords;
	
	
	public String getContact_id() {
		return contact_id;
	}
	public void setContact_id(String contact_id) {
		this.contact_id = contact_id;
	}
	public Date getCreated_at() {
		return created_at;
	}
	public void setCreated_at(Date created_at) {
		this.created_at = created_at;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public int getType_cd() {
		return type_cd;
	}
	public void setType_cd(int type_cd) {
		this.type_cd = type_cd;
	}
	public Date getUpdated_at() {
		return updated_at;
	}
	public void setUpdated_at(Date updated_at) {
		this.updated_at = updated_at;
	}
	public String getLng() {
		return lng;
	}
	public void setLng(String lng) {
		this.lng = lng;
	}
	
	public String getDevice_push_token() {
		return device_push_token;
	}
	public void setDevice_push_token(String device_push_token) {
		this.device_push_token = device_push_token;
	}
	public Boolean getBlacklisted() {
		return blacklisted;
	}
	public void setBlacklisted(Boolean blacklisted) {
		this.blacklisted = blacklisted;
	}
	public String getApp_id() {
		return app_id;
	}
	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}
	public String get_id() {
		return _id;
	}
	public void set_id(String _id) {
		this._id = _id;
	}
	/**
	 * Returns the stored list reference itself, so a caller changing the list changes this
	 * object's list.
	 */
	public List<String> get_keywords() {
		return _keywords;
	}
	public void set_keywords(List<String> _keywords) {
		this._keywords = _keywords;
	}
	
	
	

}
