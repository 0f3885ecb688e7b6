/*
 * Stand-in for the Realm Java SDK (not loadable on the JVM): names the store a Realm opens and
 * the data written when that store is first created. The store is "default.realm" in the files
 * directory of the context given to Realm.init, so a new files directory starts a new store.
 */
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final String path;
    final Realm.Transaction initialData;
    final RealmMigration migration;
    final long schemaVersion;

    private RealmConfiguration(Builder builder) {
        path = builder.path;
        initialData = builder.initialData;
        migration = builder.migration;
        schemaVersion = builder.schemaVersion;
    }

    public static class Builder {
        private final String path;
        private Realm.Transaction initialData;
        private RealmMigration migration;
        private long schemaVersion;

        public Builder() {
            if (Realm.sApplicationContext == null) {
                throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
            }
            path = new File(Realm.sApplicationContext.getFilesDir(), "default.realm").getAbsolutePath();
        }

        /**
         * Runs in a write transaction when the store is created, before the first instance is
         * returned.
         */
        public Builder initialData(Realm.Transaction transaction) {
            initialData = transaction;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
