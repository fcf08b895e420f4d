/*
 * Wraps a HashMap keyed by weak references that hash and compare by the identity of their
 * referent. Every public operation first drains the reference queue, so entries whose keys were
 * collected are removed. Only put registers its reference with the queue; lookups build a
 * throwaway reference with none.
 */
package org.netbeans.reload;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.Set;

/**
 * A map whose keys are compared by identity and held weakly, so that objects of old versions can
 * be collected; their entries then go away.
 */
final class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {
    private final java.util.HashMap<IdentityWeakReference, V> map;
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    WeakIdentityHashMap() {
        map = new java.util.HashMap<IdentityWeakReference, V>();
    }

    WeakIdentityHashMap(int initialCapacity) {
        map = new java.util.HashMap<IdentityWeakReference, V>(initialCapacity);
    }

    @Override
    public V get(Object key) {
        expunge();
        return map.get(new IdentityWeakReference(key, null));
    }

    @Override
    public V put(K key, V value) {
        expunge();
        return map.put(new IdentityWeakReference(key, queue), value);
    }

    @Override
    public boolean containsKey(Object key) {
        expunge();
        return map.containsKey(new IdentityWeakReference(key, null));
    }

    @Override
    public V remove(Object key) {
        expunge();
        return map.remove(new IdentityWeakReference(key, null));
    }

    /**
     * A snapshot of the entries whose keys are still alive.
     */
    @Override
    public Set<Entry<K, V>> entrySet() {
        expunge();
        java.util.IdentityHashMap<K, V> live = new java.util.IdentityHashMap<K, V>();
        for (Entry<IdentityWeakReference, V> e : map.entrySet()) {
            @SuppressWarnings("unchecked")
            K key = (K) e.getKey().get();
            if (key != null) {
                live.put(key, e.getValue());
            }
        }
        // The returned set belongs to a new IdentityHashMap, so removing from it leaves this map
        // untouched.
        return live.entrySet();
    }

    private void expunge() {
        Object ref;
        while ((ref = queue.poll()) != null) {
            // A cleared reference still finds its own entry: its stored hash is unchanged, and
            // equals matches it by identity before looking at the referent.
            map.remove(ref);
        }
    }

    private static final class IdentityWeakReference extends WeakReference<Object> {
        private final int hash;

        IdentityWeakReference(Object key, ReferenceQueue<Object> queue) {
            super(key, queue);
            // Taken now because the referent may be gone by the time the map next hashes this
            // reference.
            hash = System.identityHashCode(key);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            Object key = get();
            // Two distinct references are equal only while both still point at one and the same
            // live object.
            return o instanceof IdentityWeakReference && key != null && key == ((IdentityWeakReference) o).get();
        }
    }
}
