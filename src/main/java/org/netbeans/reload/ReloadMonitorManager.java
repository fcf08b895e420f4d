/*
 * Supplies the lock object used to synchronize on a reloadable class or instance, so that all
 * versions of it share one monitor. Marker classes resolve to their class in the target module,
 * and marker instances in a non-current module resolve to the current version. Any other value is
 * its own monitor.
 */
package org.netbeans.reload;

public class ReloadMonitorManager {
    private static final WeakIdentityHashMap<Object, Object> monitorMap = new WeakIdentityHashMap<Object, Object>();


    public static Object getMonitor(Object obj) {
        if (obj instanceof Class) {
            Class clazz = (Class)obj;
            if (Reload$Marker.class.isAssignableFrom(clazz)) {
                return getInternalMonitor(ReloadModule.getModuleFromClassLoader(clazz.getClassLoader()).getTargetModule().getClass(clazz)); 
            }
        } else if (obj instanceof Reload$Marker) {
            Reload$Marker marker = (Reload$Marker)obj;
            if (!marker.reload$$getReloadModule().isCurrent()) {
                marker = ReloadFacade.getCurrentVersion(marker);
            }
            return getInternalMonitor(marker);
        } 
        return obj;
    }
    
    public synchronized static void updateMonitor(Object from, Object to) {
        // The move happens only when a monitor already exists. Otherwise getInternalMonitor
        // creates one lazily on first use.
        if (monitorMap.containsKey(from)) {
            monitorMap.put(to, monitorMap.remove(from));
        }            
    }

    private synchronized static Object getInternalMonitor(Object obj) {
        Object monitor = monitorMap.get(obj);
        if (monitor == null) {
            monitor = new Object();
            monitorMap.put(obj, monitor);
        }
        return monitor;           
    }
}
