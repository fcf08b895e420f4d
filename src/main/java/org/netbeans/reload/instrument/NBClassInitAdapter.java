package org.netbeans.reload.instrument;

import java.util.Iterator;
import java.util.Map;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * This adapter initializes state fields such as the reload module.
 *
 */
public class NBClassInitAdapter extends AdviceAdapter {
    private MethodVisitor mv;
    private String name;
    private String signature;
    private String className;
    private NBTransformAdapter transformAdapter;
    /**
     * Creates a new instance of NBClassInitAdapter
     */
    NBClassInitAdapter(MethodVisitor mv, int access, String name, String signature, String className, NBTransformAdapter transformAdapter) {
        super(mv, access, name, signature);
        this.mv = mv;
        this.name = name;
        this.signature = signature;
        this.className = className;
        this.transformAdapter = transformAdapter;
    }
    
    /**
     * Code for static class initilization, especially of the ReloadModule instance.
     * The method may also be used elsewhere.
     * @param mv MethodVisitor which will get all the code of this method.
     * @param className The class name for which the following code will execute.
     * @param transformAdapter For each class the transformAdapter is called. It 
     * contains information about the class.
     */
    public static void generateClinitCode(MethodVisitor mv, String className, NBTransformAdapter transformAdapter) {
        Label l5 = new Label();

        mv.visitTypeInsn(Opcodes.NEW, "org/netbeans/reload/util/HashSet");
        mv.visitInsn(Opcodes.DUP);
        // Two copies stay after the constructor: one is stored in reload$$methodSet and one is
        // used to add the static field keys.
        mv.visitInsn(Opcodes.DUP);
        mv.visitMethodInsn(INVOKESPECIAL, "org/netbeans/reload/util/HashSet", "<init>", "()V");
        mv.visitFieldInsn(PUTSTATIC, className, "reload$$methodSet", "Lorg/netbeans/reload/util/HashSet;");
        
        // we add all static fields at start
        Map<String, Integer> fieldAccess = transformAdapter.getFieldAccess();
        
        Iterator<Map.Entry<String, Integer>> it = fieldAccess.entrySet().iterator();
        while(it.hasNext()) {
            // if static
            Map.Entry<String, Integer> next = it.next();
            if(AccessUtil.isStatic(next.getValue())) {
                // add all static fields that are already available
                mv.visitInsn(DUP);
                mv.visitLdcInsn(next.getKey());
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/netbeans/reload/util/HashSet", "add", "(Ljava/lang/Object;)Z");
                mv.visitInsn(Opcodes.POP);
            }
        }
        // After the last static field is added, the remaining copy of the set is popped.
        mv.visitInsn(POP); // remove set
 
        mv.visitTypeInsn(NEW, "java/util/concurrent/locks/ReentrantReadWriteLock");
        mv.visitInsn(Opcodes.DUP);
        mv.visitMethodInsn(INVOKESPECIAL, "java/util/concurrent/locks/ReentrantReadWriteLock", "<init>", "()V");
        mv.visitFieldInsn(PUTSTATIC, className, "reload$$lock", "Ljava/util/concurrent/locks/ReentrantReadWriteLock;");
        
        mv.visitLdcInsn(Type.getObjectType(className));
        mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadModule", 
                            "register", "(Ljava/lang/Class;)Lorg/netbeans/reload/ReloadModule;");
        // The module is duplicated so one copy is stored in reload$$rm and the other is used for
        // hasPreviousVersion.
        mv.visitInsn(Opcodes.DUP);
        mv.visitFieldInsn(Opcodes.PUTSTATIC, className, "reload$$rm", "Lorg/netbeans/reload/ReloadModule;");
        
        // if there exists more than one version, then we null all deprecated state
        mv.visitLdcInsn(Type.getObjectType(className));
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/netbeans/reload/ReloadModule", "hasPreviousVersion", "(Ljava/lang/Class;)Z");
        mv.visitJumpInsn(Opcodes.IFEQ, l5);
        
        // a previous version exists: reset the static proxy state and skip the rest
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, className, "reload$$nullStaticProxyState", "()V");
        // The RETURN leaves the static initializer here, so the class's own static code does not
        // run for a later version.
        mv.visitInsn(Opcodes.RETURN);
        mv.visitLabel(l5);
    }

    /**
     * Generate the same code that in the static initializer
     */
    @Override
    protected void onMethodEnter() {
        // Runs before any original static initializer code, so the lock, set and module exist
        // before that code uses them.
        generateClinitCode(mv, className, transformAdapter);
    }
    
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // the generated code needs at least 3 stack slots
        super.visitMaxs(Math.max(maxStack, 3), maxLocals);
    }
    
    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        // Field access in the static initializer is transformed too, with no extra stack slots
        // beyond the minimum.
        if(!FieldUtil.transformFieldInst(transformAdapter, mv, opcode, owner, name, desc)) {
            super.visitFieldInsn(opcode, owner, name, desc);
        }
    }
}
