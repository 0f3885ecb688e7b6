/*
 * Stand-in for the Realm Java SDK (not loadable on the JVM): the schema-level view a
 * RealmMigration works on. The stand-in keeps its objects in memory for the life of the
 * process, so no stored Realm of an older schema version exists and no migration is ever run.
 */
package io.realm;

public class DynamicRealm {
    private final RealmSchema mSchema = new RealmSchema();

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return mSchema;
    }
}
