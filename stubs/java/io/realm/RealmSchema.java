/* Stand-in for the Realm Java SDK (not loadable on the JVM): the classes of a Realm, by simple class name. */
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {
    private final Map<String, RealmObjectSchema> mClasses = new HashMap<>();

    RealmSchema() {
    }

    public RealmObjectSchema get(String className) {
        return mClasses.get(className);
    }

    public RealmObjectSchema create(String className) {
        RealmObjectSchema schema = new RealmObjectSchema();
        mClasses.put(className, schema);
        return schema;
    }
}
