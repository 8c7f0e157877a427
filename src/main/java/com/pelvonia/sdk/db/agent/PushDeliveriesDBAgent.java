/*
 * Stores, finds and deletes campaign deliveries through the ContentResolver at the Campaigns
 * CONTENT_URI instead of opening the database directly. A single instance is kept, and its
 * PushDeliveryContentValuesOp converts each CampaignDelivery to and from a row keyed by
 * campaign_id. Single-item calls do the work, and the array calls loop over them, adding up their
 * results.
 */
package com.pelvonia.sdk.db.agent;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvonia.sdk.db.contentvaluesop.PushDeliveryContentValuesOp;
import com.pelvonia.sdk.db.contract.CampaignDeliveryContract;
import com.pelvonia.sdk.model.CampaignDelivery;
import com.pelvonia.sdk.model.PushDelivery;

public final class PushDeliveriesDBAgent extends DBAgent {

    private static PushDeliveriesDBAgent instance;
    private PushDeliveryContentValuesOp pushDeliveryContentValuesOp;

    private PushDeliveriesDBAgent(Context context) {
        super(context, new PushDeliveryContentValuesOp());

        // The constructor above passes exactly one converter, so index 0 is that same object.
        pushDeliveryContentValuesOp = (PushDeliveryContentValuesOp) contentValuesOperators[0];
    }

    public static synchronized PushDeliveriesDBAgent getInstance(Context context) {
        if (instance == null) instance = new PushDeliveriesDBAgent(context);
        return instance;
    }

    /**
     * Returned as a PushDelivery, since findCampaignById yields a CampaignDelivery that the
     * declared return type accepts.
     */
    public synchronized PushDelivery findCampaign(CampaignDelivery pushDelivery) {
        return findCampaignById(pushDelivery.getCampaignId());
    }

    public synchronized CampaignDelivery findCampaignById(String campaignId) {
        CampaignDelivery pushDelivery = null;

        Cursor cursor = contentResolver.query(
                CampaignDeliveryContract.Campaigns.CONTENT_URI,
                CampaignDeliveryContract.Campaigns.ALL_COLUMNS,
                "campaign_id=?",
                new String[]{campaignId},
                null);

        // On a new cursor moveToNext goes to the first row, so when several rows share the id only
        // the first becomes the result; with no match the method returns null.
        if (cursor.moveToNext()) {
            pushDelivery = pushDeliveryContentValuesOp.buildFromCursor(cursor);
        }

        cursor.close();
        return pushDelivery;
    }

    /**
     * Inserts only when no row with this campaign id exists yet; otherwise the stored record read
     * from the provider is returned and the argument is left as it was.
     */
    public synchronized CampaignDelivery createCampaign(CampaignDelivery pushDelivery) {
        CampaignDelivery existingPushDelivery = findCampaignById(pushDelivery.getCampaignId());

        if (!campaignExists(existingPushDelivery)) {
            existingPushDelivery = createCampaign(contentResolver, pushDelivery);
        }

        return existingPushDelivery;
    }

    private boolean campaignExists(CampaignDelivery pushDelivery) {
        return pushDelivery != null;
    }

    private synchronized CampaignDelivery createCampaign(ContentResolver contentResolver, CampaignDelivery pushDelivery) {
        Uri campaignUri = contentResolver.insert(
                CampaignDeliveryContract.Campaigns.CONTENT_URI,
                pushDeliveryContentValuesOp.toContentValues(pushDelivery));
        // ContentUris.parseId reads the trailing numeric segment of the returned Uri, which
        // becomes the record's id.
        pushDelivery.setId(ContentUris.parseId(campaignUri));
        return pushDelivery;
    }

    /**
     * Unlike the single-item createCampaign, this inserts every element without checking for an
     * existing campaign id; a null or empty array returns null.
     */
    public synchronized CampaignDelivery[] createCampaigns(CampaignDelivery[] pushDeliveries) {
        if (pushDeliveries != null && pushDeliveries.length > 0) {
            CampaignDelivery[] newPushDeliveries = new CampaignDelivery[pushDeliveries.length];
            for (int i = 0; i < pushDeliveries.length; i++)
                newPushDeliveries[i] = createCampaign(contentResolver, pushDeliveries[i]);
            return newPushDeliveries;
        }
        return null;
    }

    public synchronized int deleteCampaign(CampaignDelivery pushDelivery) {
        return deleteCampaign(pushDelivery.getCampaignId());
    }

    /**
     * Returns the count of rows the provider reports deleted for this campaign id.
     */
    public synchronized int deleteCampaign(String campaignId) {
        return contentResolver.delete(
                CampaignDeliveryContract.Campaigns.CONTENT_URI,
                "campaign_id=?",
                new String[]{campaignId});
    }

    /**
     * For example, three campaigns of which two are stored give 1 + 1 + 0 = 2.
     */
    public synchronized int deleteCampaigns(CampaignDelivery[] pushDeliveries) {
        int deletedCampaigns = 0;
        if (pushDeliveries != null && pushDeliveries.length > 0) {
            for (int i = 0; i < pushDeliveries.length; i++)
                deletedCampaigns += deleteCampaign(pushDeliveries[i].getCampaignId());
        }
        return deletedCampaigns;
    }

    public synchronized int deleteCampaigns(String[] campaignsIds) {
        int deletedCampaigns = 0;
        if (campaignsIds != null && campaignsIds.length > 0) {
            for (int i = 0; i < campaignsIds.length; i++)
                deletedCampaigns += deleteCampaign(campaignsIds[i]);
        }
        return deletedCampaigns;
    }

    public synchronized int deleteAllCampaigns() {
        return contentResolver.delete(
                CampaignDeliveryContract.Campaigns.CONTENT_URI,
                null, null);
    }

    /**
     * The cursor comes sorted by received_date DESC, so the array keeps that order; when there are
     * no rows the method returns null, not an empty array.
     */
    public synchronized PushDelivery[] getAllCampaigns() {
        Cursor cursor = getAllCampaignsCursor();
        if (cursor != null && cursor.getCount() > 0) {
            PushDelivery[] pushDeliveries = new PushDelivery[cursor.getCount()];
            for (int i = 0; i < pushDeliveries.length; i++) {
                // The loop runs exactly getCount() times, so each moveToNext lands on a row before
                // it is read.
                cursor.moveToNext();
                pushDeliveries[i] = pushDeliveryContentValuesOp.buildFromCursor(cursor);
            }
            cursor.close();
            return pushDeliveries;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    public synchronized Cursor getAllCampaignsCursor() {
        return contentResolver.query(
                CampaignDeliveryContract.Campaigns.CONTENT_URI,
                CampaignDeliveryContract.Campaigns.ALL_COLUMNS,
                null, null,
                "received_date DESC");
    }

}
