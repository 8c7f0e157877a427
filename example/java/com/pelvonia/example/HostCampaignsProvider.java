/*
 * Ties the SDK's campaigns provider to the host app by returning the authority it is served under.
 */
package com.pelvonia.example;

import com.pelvonia.sdk.provider.CampaignsProvider;

/**
 * The host's CampaignsProvider, registered in the host's manifest under its authority.
 */
public class HostCampaignsProvider extends CampaignsProvider {

	@Override
	protected String getAuthority() {
		return "com.pelvonia.example.campaigns";
	}
}
