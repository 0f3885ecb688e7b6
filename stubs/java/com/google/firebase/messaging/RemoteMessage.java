/* Stand-in for the Firebase Cloud Messaging SDK (not served): one received push message. */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData;

    public RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
    }

    public String getFrom() {
        return mFrom;
    }

    /**
     * Never null; empty when the message carries no data payload.
     */
    public Map<String, String> getData() {
        return mData;
    }
}
