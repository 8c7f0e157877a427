/*
 * Wraps one raw delivery from the reply, with all fields as strings, on top of BaseApiResponse's
 * error handling.
 */
package com.pelvonia.sdk.restclient.bean;

/**
 * One delivery of a push, read from the push_delivery key.
 */
public class PushDeliveryResponse extends BaseApiResponse {

	/**
	 * The type is the inner PushDelivery below, not com.pelvonia.sdk.model.PushDelivery, which
	 * this file does not import.
	 */
	private PushDelivery pushDelivery;

	public PushDelivery getPushDelivery() {
		return pushDelivery;
	}

	public void setPushDelivery(PushDelivery pushDelivery) {
		this.pushDelivery = pushDelivery;
	}

	/**
	 * campaignId is empty for a delivery that belongs to no campaign.
	 */
	public class PushDelivery {
		/**
		 * A String id, unlike the long id of the model PushDelivery.
		 */
		private String id;
		private String campaignId;
		/**
		 * Raw type text; nothing here checks it against PushDelivery.Type in the model.
		 */
		private String type;
		private String title;
		private String text;
		private String url;
		private String thumbnailUrl;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getCampaignId() {
			return campaignId;
		}

		public void setCampaignId(String campaignId) {
			this.campaignId = campaignId;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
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

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getThumbnailUrl() {
			return thumbnailUrl;
		}

		public void setThumbnailUrl(String thumbnailUrl) {
			this.thumbnailUrl = thumbnailUrl;
		}
	}
}
