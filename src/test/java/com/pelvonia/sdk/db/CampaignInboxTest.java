/*
 * Checks the campaign inbox that PushDeliveriesDBAgent keeps through the content provider of a
 * host started fresh before each test. The first test covers one row per campaign id, listing
 * newest received first, updates that must match both the row id and the where clause, and deletes
 * that count only rows that exist. The second covers the provider refusing a row without a url and
 * treating an unknown URI differently for query and delete.
 */
package com.pelvonia.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;


import com.pelvonia.sdk.TestHost;
import com.pelvonia.sdk.db.agent.PushDeliveriesDBAgent;
import com.pelvonia.sdk.db.contract.CampaignDeliveryContract;
import com.pelvonia.sdk.model.CampaignDelivery;
import com.pelvonia.sdk.model.PushDelivery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * The campaign inbox, through PushDeliveriesDBAgent over the host's CampaignsProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignInboxTest {

	private Context context;

	@Before
	public void startHost() throws Exception {
		context = TestHost.start();
	}

	/**
	 * Builds a URL-type delivery whose title, text and url all carry the id, so the asserts below
	 * can tell rows apart by their content.
	 */
	private static CampaignDelivery campaign(String id, long receivedMillis) {
		CampaignDelivery delivery = new CampaignDelivery();
		delivery.setCampaignId(id);
		delivery.setType(PushDelivery.Type.URL);
		delivery.setTitle("title " + id);
		delivery.setText("text " + id);
		delivery.setUrl("http://example.invalid/" + id);
		delivery.setReceivedDate(new Date(receivedMillis));
		return delivery;
	}

	@Test
	public void keepsOneRowPerCampaignListsNewestFirstAndDeletes() {
		PushDeliveriesDBAgent agent = PushDeliveriesDBAgent.getInstance(context);
		agent.createCampaign(campaign("c1", 1_000_000L));
		agent.createCampaign(campaign("c2", 3_000_000L));
		agent.createCampaign(campaign("c3", 2_000_000L));
		// Re-creating c1 with the latest date must neither add a row nor move it. If 9,000,000
		// were stored, c1 would be listed first, yet c2 (3,000,000) and c3 (2,000,000) lead.
		CampaignDelivery again = agent.createCampaign(campaign("c1", 9_000_000L));

		assertEquals("title c1", again.getTitle());
		PushDelivery[] all = agent.getAllCampaigns();
		assertEquals(3, all.length);
		assertEquals("c2", ((CampaignDelivery) all[0]).getCampaignId());
		assertEquals("c3", ((CampaignDelivery) all[1]).getCampaignId());
		assertEquals("text c3", agent.findCampaignById("c3").getText());

		// One row by its URI, with a where clause as delete takes it
		Uri c3 = ContentUris.withAppendedId(CampaignDeliveryContract.Campaigns.CONTENT_URI, 3);
		ContentValues title = new ContentValues();
		title.put(CampaignDeliveryContract.Campaigns.TITLE, "read");
		String byCampaign = CampaignDeliveryContract.Campaigns.CAMPAIGN_ID + "=?";
		// Row 3 is expected to be c3, the third one inserted. The URI id and the where clause must
		// both match, so the c2 argument updates 0 rows and c3 updates 1.
		assertEquals(0, context.getContentResolver().update(c3, title, byCampaign, new String[]{"c2"}));
		assertEquals(1, context.getContentResolver().update(c3, title, byCampaign, new String[]{"c3"}));
		assertEquals("read", agent.findCampaignById("c3").getTitle());

		assertEquals(1, agent.deleteCampaign("c2"));
		// Only existing rows are counted: c3 is removed and "missing" adds nothing.
		assertEquals(1, agent.deleteCampaigns(new String[]{"c3", "missing"}));
		// Only c1 is left at this point, hence 1.
		assertEquals(1, agent.deleteAllCampaigns());
		// An empty inbox gives null, not an empty array.
		assertNull(agent.getAllCampaigns());
		assertNull(agent.findCampaignById("c1"));
	}

	@Test
	public void providerRefusesRowsWithoutUrlAndUnknownUris() {
		ContentValues noUrl = new ContentValues();
		noUrl.put("campaign_id", "c9");
		try {
			context.getContentResolver().insert(CampaignDeliveryContract.Campaigns.CONTENT_URI, noUrl);
			fail("insert without url accepted");
		} catch (IllegalArgumentException expected) {
		}
		Uri unknown = Uri.parse("content://" + CampaignDeliveryContract.AUTHORITY + "/nothing");
		// On an unknown URI, query returns null while delete throws, so the test checks each
		// behaviour separately.
		assertNull(context.getContentResolver().query(unknown, null, null, null, null));
		try {
			context.getContentResolver().delete(unknown, null, null);
			fail("delete on unknown uri accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
