/*
 * Process-wide ordered list of at most MAX_PROFILE MediaInfo entries, reached through a single
 * eagerly created instance. Each add, remove, edit or clear that takes effect marks the Observable
 * as changed and notifies observers with a NotifyData naming the kind of change and the affected
 * index (-1 for Clear). add moves an equal existing entry to the end and, while the list is full,
 * evicts entries from the front.
 */
package com.kakao.selka.bridge;

import com.kakao.selka.common.MediaInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

public class ProfileList extends Observable {
    /**
     * Payload handed to each Observer's update call.
     */
    public static class NotifyData {
        public NotifyType type;
        public int position = -1;

        public NotifyData(NotifyType type, int position) {
            this.type = type;
            this.position = position;
        }
    }

    public enum NotifyType {
        Add, Remove, Edit, Clear
    }

    /**
     * The limit add enforces by evicting the oldest entries.
     */
    public static final int MAX_PROFILE = 5;

    private LinkedList<MediaInfo> mList;

    private static ProfileList ourInstance = new ProfileList();

    public static ProfileList getInstance() {
        return ourInstance;
    }

    private ProfileList() {
        mList = new LinkedList<>();
    }

    /**
     * Returns a copy, so changes a caller makes to it leave the stored list untouched.
     */
    public List<MediaInfo> getList() {
        return new ArrayList<>(mList);
    }

    public boolean isFull() {
        return mList.size() >= MAX_PROFILE;
    }

    public boolean isEmpty() { return (mList.size() <= 0); }

    public int size() {
        return mList.size();
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    public MediaInfo get(int index) {
        return (mList != null && index >= 0 && index < mList.size()) ? mList.get(index) : null;
    }

    /**
     * Returns 0 both for an empty list and for a list of one entry.
     */
    public int getLastIndex() {
        return (mList == null || mList.size() == 0) ? 0 : mList.size() - 1;
    }

    public int indexOf(MediaInfo mediaInfo) {
        return mList.indexOf(mediaInfo);
    }

    /**
     * Null is rejected with no notification and gives -1. Example: for a full list [A,B,C,D,E],
     * adding F removes A (Remove 0) and appends F (Add 4). Re-adding C to [A,B,C] removes it
     * (Remove 2) and appends it at 2, so one call can send several notifications.
     */
    public int add(MediaInfo mediaInfo) {
        int position = -1;
        if (mediaInfo != null) {
            if (contains(mediaInfo)) {
                remove(mediaInfo);
            }

            while (isFull()) {
                remove(0);
            }
            position = mList.size();
            mList.add(position, mediaInfo);
            setChanged();
            notifyObservers(new NotifyData(NotifyType.Add, position));
        }
        return position;
    }

    public boolean remove(MediaInfo mediaInfo) {
        int index = mList.indexOf(mediaInfo);

        return remove(index);
    }

    /**
     * An out-of-range index, including the -1 from remove(MediaInfo) when no entry matches,
     * returns false and sends no notification.
     */
    public boolean remove(int index) {
        boolean bIsRemoved = false;
        if (index >= 0 && index < mList.size()) {
            mList.remove(index);
            setChanged();
            notifyObservers(new NotifyData(NotifyType.Remove, index));
            bIsRemoved = true;
        }
        return bIsRemoved;
    }

    public boolean contains(MediaInfo mediaInfo) {
        return mList.contains(mediaInfo);
    }

    /**
     * Clear is notified even when the list was already empty.
     */
    public void clear() {
        mList.clear();
        setChanged();
        notifyObservers(new NotifyData(NotifyType.Clear, -1));
    }

    /**
     * The match is by equality, so the stored entry may be a different object from the argument;
     * the argument's edit info is copied onto the stored entry.
     */
    public boolean updateEditInfo(MediaInfo mediaInfo) {
        boolean bIsUpdated = false;

        int index = mList.indexOf(mediaInfo);
        if (index >= 0) {
            mList.get(index).setEditInfo(mediaInfo);
            setChanged();
            notifyObservers(new NotifyData(NotifyType.Edit, index));
            bIsUpdated = true;
        }
        return bIsUpdated;
    }


    /**
     * Walks backward so that removing an entry does not shift the indices still to be visited;
     * each removal sends its own notification.
     */
    public void validCheck() {
        for (int i = mList.size() - 1; i >= 0; i--) {
            MediaInfo mediaInfo = mList.get(i);
            if (mediaInfo == null || !mediaInfo.isValid()) {
                remove(i);
            }
        }
    }
}
