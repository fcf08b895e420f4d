package org.netbeans.reload;

import org.netbeans.reload.util.ArrayList;

final class InstanceFactory {
    private static sun.misc.Unsafe unsafe;
    static {
        try {
            java.lang.reflect.Field f= sun.misc.Unsafe.class.getDeclaredField("theUnsafe"); //NOI18N
            f.setAccessible(true);
            unsafe= (sun.misc.Unsafe)f.get(null);
        } catch (Exception ex) { }
    }

    /**
     * The new version takes over the old object's hash code, so hash-based collections still find
     * it. 0 means no code has been assigned yet. For example, if the old object reports 0 and its
     * identity hash is 12345, both objects get 12345.
     */
    private  static void setHashCode(Reload$Marker oldObject, Reload$Marker newObject) {
        int hashCode = oldObject.reload$$hashCode();
        if (hashCode == 0) {
            hashCode = System.identityHashCode(oldObject);
            oldObject.reload$$setHashCode(hashCode);
        }   
        newObject.reload$$setHashCode(hashCode);
    }
    
    private static Reload$Marker internalCreateNewInstance(Reload$Marker toUpdate, ReloadModule rm) {
        try {
            Class<Reload$Marker> clazz= rm.getClass(toUpdate.getClass());
            // allocateInstance skips constructors, so no user code runs here. The state comes only
            // from init and transferBootState.
            Reload$Marker obj = (Reload$Marker)unsafe.allocateInstance(clazz);
            obj.reload$$nullProxyState(); //initialize the obj before initializing new markers
            obj.reload$$init();                             
            setHashCode(toUpdate, obj);
            ReloadFacade.transferBootState(toUpdate, obj);
            return obj;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Synchronized so that two threads converting the same object cannot build two current
     * instances. The second caller gets the first caller's result.
     */
    public static synchronized Reload$Marker createNewInstance(Reload$Marker toUpdate, ReloadModule rm) {
        Reload$Marker current = toUpdate.reload$getCurrent();
        if (current != null) { return current; }
        
        ReloadModule oldReloadModule = toUpdate.reload$$getReloadModule();        
        Reload$Marker newMarker = internalCreateNewInstance(toUpdate, rm);
        
        //We need to switch all proxy objects to the new proxy
        ArrayList<Reload$Marker> marks = oldReloadModule.getCorrespondingObjects(toUpdate);
        // Every proxy of toUpdate in other versions is redirected to newMarker. Its maps are
        // updated too, so later lookups reach the new object.
        for (int i = marks.size() -1; i >= 0; i--) {
            //Object will not be gced interim, we keep the newMarker and 
            //marks alive through the iteration (none of them is active!)
            Reload$Marker mark = marks.get(i);
            mark.reload$setCurrent(newMarker);
            mark.reload$$getReloadModule().addCorrespondence(mark, newMarker); //Update all references in the oldModule
        }
        
        
        //Note! It IS very important to do toUpdate.setCurrent before
        //insertion in correspondenceMap, otherwise new mapping will
        //be created & the state will be lost.
        toUpdate.reload$setCurrent(newMarker);  //For marker proxies        
        oldReloadModule.addCorrespondence(toUpdate, newMarker); //Updates all the references in the old module!!
        // Moves an existing substitute monitor, so threads locking the old object and the new one
        // share a lock.
        ReloadMonitorManager.updateMonitor(toUpdate, newMarker);
        
        // HACK - replace in static fields
        if (newMarker instanceof java.awt.Component) {
            try {
                java.lang.reflect.Method m2= java.awt.Component.class.getDeclaredMethod("reload$instance$getappContext", Object.class); //NOI18N
                m2.setAccessible(true);
                m2.invoke(null, newMarker);
            } catch (Exception ex) { }
        }
        return newMarker;
    }
    
    /**
     * Builds a forwarding object in rm's version of the class. It has no state of its own, and its
     * current points back at toUpdate.
     */
    public static Reload$Marker createProxy(Reload$Marker toUpdate, ReloadModule rm) {
        try {            
            Class<Reload$Marker> clazz= rm.getClass(toUpdate.getClass());
            Reload$Marker obj = (Reload$Marker)unsafe.allocateInstance(clazz);
            obj.reload$setCurrent(toUpdate);
            obj.reload$$nullProxyState();
            return obj;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Unlike createProxy, no current is set here. getTargetObject creates a real instance on first
     * use.
     */
    public static Reload$Marker createIntermidiateProxy(Reload$Marker toUpdate, ReloadModule rm) {
        try {
            Class<Reload$Marker> clazz= rm.getClass(toUpdate.getClass());
            Reload$Marker obj = (Reload$Marker)unsafe.allocateInstance(clazz);
            obj.reload$$nullProxyState();
            return obj;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }    
}
