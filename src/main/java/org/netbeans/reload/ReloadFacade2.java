package org.netbeans.reload;

public class ReloadFacade2 {

    /**
     * True means the two are treated as different. Before any reload (globalReloadId 0) this is
     * plain reference inequality. Two marker classes are the same when checkClassCmp finds that
     * they correspond.
     */
    public static boolean ifAcmp(Object o1, Object o2) {
        if (ReloadModule.globalReloadId == 0) {
            return o1 != o2;
        }
        if (o1 == o2) {
            return false;
        }
        if (o1 instanceof Class && o2 instanceof Class) {
            if (Reload$Marker.class.isAssignableFrom((Class) o1) && Reload$Marker.class.isAssignableFrom((Class) o2)) {
                return !checkClassCmp((Class) o1, (Class) o2);
            }
        }
        if (o1 instanceof Reload$Marker && o2 instanceof Reload$Marker) {
            return ifAcmpMarker(((Reload$Marker) o1), ((Reload$Marker) o2));
        }
        return o1 != o2;
    }

    private static boolean ifAcmpMarker(Reload$Marker o1, Reload$Marker o2) {
        return o1 != o2;
    }

    /** Two versions of one class: the same name, in versions of the same module. */
    private static boolean checkClassCmp(Class cl1, Class cl2) {
        return cl1.getName().equals(cl2.getName()) && (ReloadModule.getModuleFromClassLoader(cl1.getClassLoader())).correspondsTo(ReloadModule.getModuleFromClassLoader(cl2.getClassLoader()));
    }
}
