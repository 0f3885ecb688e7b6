/* Stand-in for the Realm Java SDK (not loadable on the JVM): marker for the classes Realm stores. */
package io.realm;

public interface RealmModel {
}
