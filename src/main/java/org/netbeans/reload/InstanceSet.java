/*
 * Tracks instances through weak references so that registering an object does not keep it from
 * being garbage collected; iteration takes a strong snapshot of those still alive.
 */
package org.netbeans.reload;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

final class InstanceSet<ObjectType> {
    private HashSet<WeakReference<ObjectType>> instances = new HashSet<WeakReference<ObjectType>>();

    public void addInstance(ObjectType instance) {
        // WeakReference keeps Object's identity equality, so adding one instance twice stores two
        // entries; cleared references stay in the set and are only skipped when iterating.
        this.instances.add(new WeakReference<ObjectType>(instance));
    }

    public Iterator<ObjectType> iterator() {
        // The snapshot holds strong references, so nothing vanishes mid-iteration; it merges
        // duplicate registrations and objects that are equal to each other.
        HashSet<ObjectType> tempSet = new HashSet<ObjectType>();
        for (WeakReference<ObjectType> ref : instances) {
            ObjectType instance = ref.get();
            if (instance != null) {
                tempSet.add(instance);
            }
        }
        System.out.println("size() " + tempSet.size());
        return tempSet.iterator();
    }
}
