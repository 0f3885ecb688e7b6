/* Stand-in for the Realm Java SDK (not loadable on the JVM): the static helpers for any stored object. */
package io.realm;

public abstract class RealmObject implements RealmModel {

    /**
     * False once the stored object was deleted; an object that was never stored is valid.
     */
    public static <E extends RealmModel> boolean isValid(E object) {
        return RealmStore.isValid(object);
    }

    /**
     * Needs a write transaction. The object also leaves every list that held it.
     */
    public static <E extends RealmModel> void deleteFromRealm(E object) {
        RealmStore.deleteFromRealm(object);
    }
}
