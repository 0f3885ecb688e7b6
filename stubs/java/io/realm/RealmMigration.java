/* Stand-in for the Realm Java SDK (not loadable on the JVM): upgrades a stored Realm from an older schema version. */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
