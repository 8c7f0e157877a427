/*
 * Adds the campaign id to the common PushDelivery fields.
 */
package com.pelvonia.sdk.model;

/**
 * A delivery that belongs to a campaign; these are the ones kept in the campaigns provider.
 */
public class CampaignDelivery extends PushDelivery {

	/**
	 * Only this subclass carries a campaign id; BackendDelivery has none.
	 */
	private String campaignId;

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}
}
