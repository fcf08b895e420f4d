/*
 * Contract that every reloadable object exposes to the runtime: its owning module version, a link
 * to the instance that now stands in for it, state read and written by class and field name, and a
 * hash code kept across versions.
 */
package org.netbeans.reload;

/**
 * Main interface implemented by all proxy objects.
 */
public interface Reload$Marker {
    public Reload$Marker reload$getCurrent();
    public ReloadModule reload$$getReloadModule();     
    public void reload$setCurrent(Reload$Marker current);
    public void reload$$nullProxyState();
    public boolean reload$$updateMe();    
    public void reload$$init();
    public Object reload$$clearState(String className, String fieldName);
    public void reload$$setState(String className, String fieldName, Object val);           
    public boolean reload$$hasState(String className, String fieldName); 
    public int reload$$hashCode();
    public int reload$$identityHashCode();
    public void reload$$setHashCode(int hashCode);    
}
