/*
 * Location message: the constructor fixes type LOCATION with description "Location". buildData
 * writes the thumbnail url and, when a location is set, a nested position object.
 */
package com.pelvonia.sdk.chat.model.message;

import com.pelvonia.sdk.chat.model.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location message: a position and the map thumbnail the back end made for it. Its data is
 * { "thumbnail": "...", "position": { "lat": 12.345, "lng": 67.890 } }.
 */
public class LocationChatMessage extends ChatMessage {

    private Location location;
    /**
     * Written under the key thumbnail, not thumbnail_url as custom messages use.
     */
    private String thumbnailUrl;

    public LocationChatMessage() {
        super(ContentType.LOCATION, "Location");
    }

    @Override
    protected JSONObject buildData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("thumbnail", thumbnailUrl);
        // With no location the position key is absent rather than zero, so the data holds at most
        // the thumbnail.
        if (location != null) {
            JSONObject position = new JSONObject();
            position.put("lat", location.getLatitude());
            position.put("lng", location.getLongitude());
            data.put("position", position);
        }
        return data;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setLocation(double latitude, double longitude) {
        // Replaces any earlier Location with a new object rather than changing it in place.
        this.location = new Location(latitude, longitude);
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
