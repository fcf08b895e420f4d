/*
 * Tests and clears JVM access flag bits, using ASM's Opcodes constants on access values.
 */
package org.netbeans.reload.instrument;

import org.objectweb.asm.Opcodes;

/**
 * Access flag helpers. A flag check is strict: all bits of the checked
 * flag have to be set.
 */
public class AccessUtil {
    
    public static boolean is(int acc, int x) {
        return (acc & x) == x;
    }
        
    public static boolean isPrivate(int acc) {
        return is(acc, Opcodes.ACC_PRIVATE);
    }    
    
    public static boolean isPublic(int acc) {
        return is(acc, Opcodes.ACC_PUBLIC);
    }
    
    public static boolean isProtected(int acc) {
        return is(acc, Opcodes.ACC_PROTECTED);
    }
    
    public static boolean isPackagePrivate(int acc) {
        // This is true when none of private, protected or public is set, whatever other bits such
        // as static or final hold.
        return (acc & (Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED | Opcodes.ACC_PUBLIC)) == 0;
    }
    
    public static int unsetAccess(int acc, int x) {
        // Clears every bit of x and keeps the rest, so unsetAccess(ACC_PUBLIC|ACC_FINAL,
        // ACC_FINAL) gives ACC_PUBLIC.
        return acc & ~x; 
    }
    
    static boolean isNative(int acc) {
        return is(acc, Opcodes.ACC_NATIVE);  
    }
    
    static boolean isStatic(int acc) {
        return is(acc, Opcodes.ACC_STATIC);
    }
    
}
