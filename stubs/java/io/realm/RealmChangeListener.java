/* Stand-in for the Realm Java SDK (not loadable on the JVM): told on the main looper after a commit or a finished async query. */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
