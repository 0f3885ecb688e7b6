/*
 * Upgrades a stored Realm schema one version at a time up to version 2. Each block handles one
 * source version and then increments oldVersion, so the blocks chain together. A version-0
 * database runs both blocks in order, while a version-1 database runs only the second.
 */
package com.kakao.selka;

import com.kakao.selka.camera.sticker.model.StickerCategory;
import com.kakao.selka.camera.sticker.model.StickerListItem;
import com.kakao.selka.preview.ProfileCon.ProfileCon;
import com.kakao.selka.preview.ProfileCon.ProfileConCategory;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

class CheezRealmMigration implements RealmMigration {
    /**
     * This value is passed to the Realm configuration as the schema version, so it must equal the
     * version reached after the last block.
     */
    public static final int VERSION_SCHEME = 2;

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // Version 0 to 1: both item schemas rename downloadable to completed, which keeps the
        // stored values, and both gain a lockImage string field.
        if (oldVersion == 0) {
            schema.get(StickerListItem.class.getSimpleName())
                    .renameField("downloadable", "completed")
                    .addField("lockImage", String.class);

            schema.get(ProfileCon.class.getSimpleName())
                    .renameField("downloadable", "completed")
                    .addField("lockImage", String.class);
            oldVersion++;
        }

        if (oldVersion == 1) {
            // Version 1 to 2 creates two category schemas keyed by the category string. Each holds
            // an ordered list linking to an existing item schema, so those item schemas must
            // already be present.
            RealmObjectSchema stickerCategorySchema = schema.create(StickerCategory.class.getSimpleName());
            stickerCategorySchema
                    .addField("category", String.class).addPrimaryKey("category")
                    .addField("image", String.class)
                    .addField("image_off", String.class)
                    .addField("order", int.class)
                    .addRealmListField("stickers", schema.get(StickerListItem.class.getSimpleName()));

            RealmObjectSchema profileConCategorySchema = schema.create(ProfileConCategory.class.getSimpleName());
            profileConCategorySchema
                    .addField("category", String.class).addPrimaryKey("category")
                    .addField("image", String.class)
                    .addField("image_off", String.class)
                    .addField("order", int.class)
                    .addRealmListField("profileCons", schema.get(ProfileCon.class.getSimpleName()));
            oldVersion++;
        }
    }
}
