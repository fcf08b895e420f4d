/*
 * Passes a class through ASM unchanged, then adds a public method reload$$getReloadModule that
 * returns a null ReloadModule.
 */
package org.netbeans.reload.instrument;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class ProxyClassAdapter extends ClassAdapter {
    
    public ProxyClassAdapter(ClassVisitor cv) {
    	super(cv);
    }
    
    /**
     * Adds a public reload$$getReloadModule() method that always returns null.
     */
    public void visitEnd(){
    	MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, "reload$$getReloadModule",
				"()Lorg/netbeans/reload/ReloadModule;", null, null);
		mv.visitCode();

		mv.visitInsn(Opcodes.ACONST_NULL);
		mv.visitInsn(Opcodes.ARETURN);

		mv.visitMaxs(2, 1);
		mv.visitEnd();
		
		// The added method must reach the delegate visitor before its class is closed here.
		super.visitEnd();
    }
    
    
    
}
