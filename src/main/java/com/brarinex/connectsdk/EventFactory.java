/*
 * Builds tracker event and session objects and stamps each with the shared tracking fields:
 * tracking id and advertising id from SessionStore, attribution from the Adjust provider and the
 * SDK version from SdkConfig. The two event builders go through applyEvent, which stamps and then
 * names; the two session builders only stamp. SessionStore.init must have run first, as the
 * advertising id is read through its preferences.
 */
package com.brarinex.connectsdk;

import com.adjust.sdk.AdjustAttribution;

final class EventFactory {
    private AdjustApi provider;

    public EventFactory(AdjustApi adjustApi) {
        provider = adjustApi;
    }

    private void applyEvent(ConnectTrackerEvent event, String name, String timestamp, boolean predefinedEvent) {
        applyTimestamp(event, timestamp);
        if (predefinedEvent) {
            event.setName(buildEventKey(name));
        } else {
            event.setName(name);
        }
    }

    private void applyTimestamp(BaseEvent event, String timestamp) {
        populateTrackingData(event);
        event.setTimestamp(timestamp);
    }

    private static String buildEventKey(String name) {
        String eventKey = null;
        if (!StringUtils.isEmpty(name)) {
            // Spaces become underscores, then each run of characters other than letters, digits
            // and underscore is dropped and the prefix is added: "Add to cart!" gives
            // "CI_EVENT_Add_to_cart".
            eventKey = String.format("CI_EVENT_%s", name.replace(' ', '_').replaceAll("[^0-9a-zA-Z_]+", ""));
            // Keys are capped at 40 characters, so the 9-character prefix leaves 31 for the name.
            if (eventKey.length() >= 40) {
                eventKey = eventKey.substring(0, 40);
            }
        }
        // When StringUtils.isEmpty reports the name empty, null is returned and becomes the event
        // name.
        return eventKey;
    }

    final ConnectTrackerEvent createEvent(String name, String timestamp, boolean predefinedEvent) {
        ConnectTrackerEvent event = new ConnectTrackerEvent();
        applyEvent(event, name, timestamp, predefinedEvent);
        return event;
    }

    final ConnectTrackerFailedEvent createFailedEvent(String name, String timestamp, boolean willRetry, boolean predefinedEvent) {
        ConnectTrackerFailedEvent failedEvent = new ConnectTrackerFailedEvent();
        applyEvent(failedEvent, name, timestamp, predefinedEvent);
        failedEvent.setWillRetry(willRetry);
        return failedEvent;
    }

    final ConnectTrackerSession createSession(String timestamp)
    {
        ConnectTrackerSession session = new ConnectTrackerSession();
        applyTimestamp(session, timestamp);
        return session;
    }

    final ConnectTrackerSessionFailed createFailedSession(boolean willRetry, String timestamp)
    {
        ConnectTrackerSessionFailed sessionFailed = new ConnectTrackerSessionFailed();
        applyTimestamp(sessionFailed, timestamp);
        sessionFailed.setWillRetry(willRetry);
        return sessionFailed;
    }

    final void populateTrackingData(TrackingData trackingData)
    {
        trackingData.setTrackingId(SessionStore.getInstance().getOrCreateTrackingId());
        trackingData.setAdvertisingId(SessionStore.getInstance().getPreferences().getString(
                "advertising_id",
                null
        ));
        AttributionData attributionData = null;

        AdjustAttribution adjustAttribution = provider.getAttribution();
        // With no attribution from the provider, the field is set to null rather than to an empty
        // AttributionData.
        if (adjustAttribution != null) {
            attributionData = new AttributionData();
            attributionData.setCampaign(adjustAttribution.campaign);
            attributionData.setLineItem(adjustAttribution.adgroup);
            attributionData.setNetwork(adjustAttribution.network);
            attributionData.setCreative(adjustAttribution.creative);
            // The impression id is 0 when none is stored, so this becomes "0" rather than null.
            attributionData.setImpressionId(String.valueOf(SessionStore.getInstance().getImpressionId()));
        }
        trackingData.setAttribution(attributionData);

        trackingData.setSdkVersion(SdkConfig.getInstance().sdkVersion);
    }
}
