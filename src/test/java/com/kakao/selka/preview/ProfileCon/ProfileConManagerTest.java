/*
 * Checks ProfileConManager.syncItems against a server list given as JSON, by overriding
 * requestList so the reply is parsed locally with no network. sync first waits for the bundled
 * con_sunny to be stored and downloaded, so the sync starts from the first-start state, then
 * subscribes and returns what the sync emitted or the error it failed with. One test checks that
 * cons without categories end up in one category named "all", in list order. The other checks that
 * null message, lock_image and resource fields become empty strings and no resource, and that only
 * the two listed cons remain.
 */
package com.kakao.selka.preview.ProfileCon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.util.Pair;

import com.google.gson.JsonParser;
import com.kakao.selka.Waits;

import io.reactivex.Observable;
import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ProfileConManagerTest {

    @Test
    public void consWithoutCategoriesGoIntoOneProfileConCategory() {
        // A successful sync emits true; a failure returns the throwable instead, which fails this
        // equality and shows the error.
        assertEquals(true, sync("[{\"code\":\"con_a\",\"type\":\"free\"},{\"code\":\"con_b\",\"type\":\"free\"}]"));
        ProfileConCategory all = Realm.getDefaultInstance().where(ProfileConCategory.class).findFirst();
        assertEquals("all", all.getCategory());
        // The second item is con_b, so the server's order is kept.
        assertEquals("con_b", all.getItems().get(1).getCode());
    }

    @Test
    public void aConWithNullFieldsInTheServerListIsSyncedWithDefaults() {
        assertEquals(true, sync("[{\"code\":\"con_a\",\"type\":\"free\"},"
                + "{\"code\":\"con_b\",\"type\":\"free\",\"message\":null,\"lock_image\":null,\"resource\":null}]"));
        Realm realm = Realm.getDefaultInstance();
        ProfileCon con = realm.where(ProfileCon.class).equalTo("code", "con_b").findFirst();
        assertEquals("", con.getMessage());
        assertEquals("", con.getLockImage());
        assertFalse(con.hasResource());
        // Only the two listed cons are left, so the cons stored at first start are gone after the
        // sync.
        assertEquals(2, realm.where(ProfileCon.class).findAll().size());
    }

    /** Syncs the cons with a server list that has no categories; returns what the sync ended with. */
    private static Object sync(String serverList) {
        ProfileConManager manager = new ProfileConManager() {
            @Override
            protected Observable<Pair<List<ProfileConCategory>, List<ProfileCon>>> requestList() {
                // Parsed inside the request, as the server's reply is.
                return Observable.just(serverList)
                        .map(json -> Pair.create(new ArrayList<>(), ProfileCon.parseList(JsonParser.parseString(json))));
            }
        };
        Realm realm = Realm.getDefaultInstance();
        // Without this wait the sync would overlap the first-start copy of the bundled cons.
        Waits.until("the bundled cons", () -> realm.where(ProfileCon.class).equalTo("code", "con_sunny").findFirst().isDownloaded());
        AtomicReference<Object> done = new AtomicReference<>();
        // Success and error both go into done, so either one ends the wait and becomes the result.
        manager.syncItems().subscribe(done::set, done::set);
        Waits.until("the sync", () -> done.get() != null);
        return done.get();
    }
}
