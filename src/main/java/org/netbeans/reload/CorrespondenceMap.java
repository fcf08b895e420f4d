package org.netbeans.reload;

/**
 * One direction of the link between two versions of a module: it maps objects of version "from" to
 * their counterparts in version "to". The paired map in the other direction is held in reverse.
 */
final class CorrespondenceMap {
    private final ReloadModule from;
    private final ReloadModule to;
    private WeakIdentityHashMap<Reload$Marker, Reload$Marker> map;
    private CorrespondenceMap reverse;
    
    CorrespondenceMap(ReloadModule from, ReloadModule to) {
        map = new WeakIdentityHashMap<Reload$Marker, Reload$Marker>(100);
        this.from = from;
        this.to = to;
    }
    
    Reload$Marker rawGet(Object owner) {
        return map.get(owner);
    }
    
    void setReverse(CorrespondenceMap reverse) {
        this.reverse = reverse;
    }
    
    /**
     * Records the pair in both directions so that a lookup from either side finds the same
     * partner. setReverse must have been called first.
     */
    void addCorrespondence(Reload$Marker from, Reload$Marker to) {
        put(from, to);
        reverse.put(to, from);
    }
    
    void put(Reload$Marker from, Reload$Marker to) {
        map.put(from, to);
    }
    
    /**
     * On a miss, what is built depends on which side is current. Stored results make repeated
     * lookups of the same object return the same counterpart.
     */
    Reload$Marker get(Reload$Marker obj) {
        Reload$Marker res = map.get(obj);
        if (res == null) {
            if (from.isCurrent) {
                //We are converting old objects to a new version
                //create proxy if new version is not current (important)
                res = InstanceFactory.createProxy(obj, to);
                // Stored in both directions, so the next lookup of obj reuses this proxy instead
                // of creating a second one.
                addCorrespondence(obj, res);
            } else if (to.isCurrent) {
                //We are converting from current version to a not current ancestor,
                //for example when rollbacking code snippet, create the new objects
                //from no where! Important that we do NOT store the value created.
                res = InstanceFactory.createNewInstance(obj, to);
            } else {
                //We are converting from one version to another, both not current, 
                //create an intermidiate proxy
                res = InstanceFactory.createIntermidiateProxy(obj, to);
                addCorrespondence(obj, res);
            }
        }
        return res;
    }
}
