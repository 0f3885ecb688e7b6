/*
 * Keeps, for each event type, the set of event ids that have been applied. The sets are loaded
 * from preferences when the model is built and written back only when save is called. The whole
 * map is stored as one string of the form type:id,id|type:id, so every change made through
 * applyEvent, clearEvent or the sets returned by getAppliedEvent stays in memory until save.
 */
package com.kakao.selka.event;

import android.text.TextUtils;

import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.util.L;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EventModel {

    private final AppPreferences mPreferences;
    /**
     * Maps an event type to its ids; a set never repeats an id, so applying the same event twice
     * leaves one entry.
     */
    private final Map<String, Set<Integer>> mData;

    public EventModel(AppPreferences preferences) {
        this.mPreferences = preferences;
        mData = new HashMap<>();
        loadData();
    }

    public void applyEvent(int eventId, String eventType) {
        if (!mData.containsKey(eventType)) {
            mData.put(eventType, new HashSet<Integer>());
        }
        mData.get(eventType).add(eventId);
    }

    public void clearEvent(int eventId) {
        // The id is removed from every type that holds it; the emptied sets stay in the map, and
        // writeData skips them.
        for (String eventType : mData.keySet()) {
            Set<Integer> eventIdSet = mData.get(eventType);
            if (eventIdSet.contains(eventId)) {
                eventIdSet.remove(eventId);
            }
        }
    }

    public void save() {
        writeData();
    }

    /**
     * Returns the live set, creating an empty one for an unknown type, so a caller's changes to it
     * alter the model directly.
     */
    public Set<Integer> getAppliedEvent(String eventType) {
        if (!mData.containsKey(eventType)) {
            mData.put(eventType, new HashSet<Integer>());
        }
        return mData.get(eventType);
    }

    private void loadData() {
        String read = mPreferences.readEventModel();
        if (!TextUtils.isEmpty(read)) {
            String datas[] = read.split("[|]");
            for (int i = 0; i < datas.length; i++) {
                int s = datas[i].indexOf(":");
                // Skips segments with no colon or with it first or last, as in "a:" or ":1"; for
                // "a:1,x,2|b:3" the result is a={1,2}, b={3}, because non-numeric ids are dropped.
                if (s < 0 || s == 0 || s == datas[i].length() - 1) {
                    continue;
                }
                String eventType = datas[i].substring(0, s);
                String eventIds[] = datas[i].substring(s + 1).split(",");
                if (!mData.containsKey(eventType)) {
                    mData.put(eventType, new HashSet<Integer>());
                }
                Set<Integer> eventIdSet = mData.get(eventType);
                for (int j = 0; j < eventIds.length; j++) {
                    if (eventIds[j] != null && !eventIds[j].equals("")) {
                        try {
                            eventIdSet.add(Integer.valueOf(eventIds[j]));
                        } catch (NumberFormatException e) {

                        }
                    }
                }
            }
        }
    }

    private void writeData() {
        String write = "";
        for (String eventType : mData.keySet()) {
            if (write.length() > 0) {
                write += "|";
            }

            Set<Integer> eventIdSet = mData.get(eventType);
            if (eventIdSet == null || eventIdSet.size() == 0) {
                continue;
            }

            String eventIds = "";
            for (Integer eventId : eventIdSet) {
                if (eventIds.length() > 0) {
                    eventIds += ",";
                }
                eventIds += eventId;
            }
            write += eventType + ":" + eventIds;
        }
        L.d("EventModel:writeData - saved:[ %s ]", write);
        mPreferences.putEventModel(write);
    }
}
