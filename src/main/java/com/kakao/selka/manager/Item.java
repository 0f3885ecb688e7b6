/*
 * Realm model contract for the items that ItemManager syncs and downloads. The code is the key for
 * lookups, updatedAt decides when a stored copy is replaced, localPath records the downloaded
 * file, and order follows the position in the fetched list. The nested interfaces hold the type
 * and event-type strings.
 */
package com.kakao.selka.manager;

import io.realm.RealmModel;

public interface Item extends RealmModel {

    String getCode();

    String getType();

    String getEventType();

    int getEventId();

    String getMessage();

    String getLocalPath();

    String getResource();

    long getUpdatedAt();

    String getLockImage();

    void setLocalPath(String path);

    void setOrder(long order);

    boolean isCompleted();

    interface Type {
        String CELEB = "celeb";

        String SALE = "sale";

        String FREE = "free";

        String REWARD = "event";

        String MISSION = "mission";

    }

    interface TypeEvent {
        String MISSION_SHARE = "mission_share";
        String MISSION_PROFILE = "mission_profile";
        String SHARE = "share";
        String PROFILE = "profile";
    }

}
