package org.netbeans.reload;

/**
 * Keeps some information about a base object: the real object and its hash
 * code.
 */
public class MetaInfo {

    private Object realObject;
    /**
     * Stored separately from realObject so the value stays available when it changes.
     */
    private int hashCode;

    /**
     * Static, so one module is shared by every MetaInfo.
     */
    public static ReloadModule reload$rm;

    public Object getRealObject() {
        return realObject;
    }

    public void setRealObject(Object realObject) {
        this.realObject = realObject;
    }

    public void setHashCode(int hashCode) {
        this.hashCode = hashCode;
    }

    public int getHashCode() {
        return hashCode;
    }
}
