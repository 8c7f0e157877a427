/*
 * Base bean for the deliveries a push brings: an id, a type, texts, urls and the time it arrived.
 * CampaignDelivery adds a campaign link and BackendDelivery adds nothing.
 */
package com.pelvonia.sdk.model;

import java.util.Date;

/**
 * A delivery fetched from the platform for a push: what the notification shows and opens.
 */
public abstract class PushDelivery {

	/**
	 * Stored by name, so a renamed constant makes stored rows unreadable.
	 */
	public enum Type {
		TEXT,
		URL,
	}

	/**
	 * A long here, while the reply bean in PushDeliveryResponse holds the id as a String.
	 */
	private long id;
	/**
	 * An enum here; the reply bean carries the type as a String.
	 */
	private Type type;
	private String title;
	private String text;
	private String thumbnailUrl;
	private String url;
	/**
	 * The reply bean has no matching field, so this value does not come from that reply.
	 */
	private Date receivedDate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Date getReceivedDate() {
		return receivedDate;
	}

	public void setReceivedDate(Date receivedDate) {
		this.receivedDate = receivedDate;
	}
}
