package com.brarinex.connectsdk;

import java.util.Map;

/**
 * Reverse lookup of the event mapping: from an Adjust event token to the event name.
 */
final class EventTokenMapper {

    /**
     * Returns the name mapped to the token, or null when none is or the mapping is null.
     */
    static String lookup(Map<String, String> eventKeys, String token) {
        if (eventKeys != null) {
            for (Map.Entry<String, String> entry : eventKeys.entrySet()) {
                if (entry.getValue() != null && entry.getValue().equals(token)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
}
