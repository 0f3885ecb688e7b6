/*
 * Stand-in for the Realm Java SDK (not loadable on the JVM): the fields of one stored class. The
 * stand-in stores plain Java objects whose fields are those of their class, so a schema change
 * has nothing to rewrite; each call only returns this schema for chaining.
 */
package io.realm;

public class RealmObjectSchema {

    RealmObjectSchema() {
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        return this;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return this;
    }
}
