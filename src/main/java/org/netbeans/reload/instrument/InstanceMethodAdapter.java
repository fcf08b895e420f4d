package org.netbeans.reload.instrument;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Adapter to transform instance methods so that calls on instances of an old
 * version are forwarded to the current instance.
 */
class InstanceMethodAdapter extends AdviceAdapter {
    private MethodVisitor mv;
    private AbstractTransformClassAdapter transformAdapter;
    /**
     * Starts at two for the marker check; onMethodEnter raises it to the slots needed to forward
     * the arguments.
     */
    private int stackMax = 2;
    
    /** 
     * This value will be increased, if a stack variable is introduced inside the
     * method additionally to the calculated stack max
     */
    private int stackAddition = 0;
    
    private String name;
    private String signature;

    /**
     * Creates a new instance for a method.
     * @param mv Underlying MethodVisitor
     * @param access Access flag from class file
     * @param name Name of the method
     * @param signature Signature (params + return type) of the method
     * @param transformAdapter The class transformation adapter
     * @param isInnerClass Not used
     */
    InstanceMethodAdapter(MethodVisitor mv, int access, String name, String signature, AbstractTransformClassAdapter transformAdapter, boolean isInnerClass) {
        super(mv, access, name, signature);
        this.mv = mv;
        this.name = name;
        this.signature = signature;
        this.transformAdapter = transformAdapter;
    }

    /**
     * Add operations that will execute instead of this method.
     */
    @Override
    protected void onMethodEnter() {
        Label l1 = new Label();
        Label l2 = new Label();
        // => this
        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(INSTANCEOF, "org/netbeans/reload/Reload$Marker");
        // Instances that are not a Reload$Marker run the original method body.
        mv.visitJumpInsn(IFEQ, l1); // if not instance of marker we don't care

        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(CHECKCAST, "org/netbeans/reload/Reload$Marker");
        mv.visitMethodInsn(INVOKEINTERFACE, "org/netbeans/reload/Reload$Marker", 
                "reload$$getReloadModule", "()Lorg/netbeans/reload/ReloadModule;");
        // The module is duplicated so one copy is left for isCurrent after the null test.
        mv.visitInsn(DUP);
        mv.visitJumpInsn(IFNULL, l2);
        
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/netbeans/reload/ReloadModule", "isCurrent", "()Z");
        mv.visitJumpInsn(IFNE, l1); // module is current

        // we need to get the instance for this version
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "getCurrentInstance", "(Ljava/lang/Object;)Ljava/lang/Object;");
        mv.visitTypeInsn(CHECKCAST, transformAdapter.getClassName());
        
        // add arguments
        Type[] params = Type.getArgumentTypes(signature);
        // Slot 0 holds this; arguments start at slot 1, and long and double take two slots each.
        int slot = 1;
        
        // load all arguments of this method
        for (int i = 0; i < params.length; i++) {
            Type t = params[i];
            mv.visitVarInsn(t.getOpcode(ILOAD), slot);
            
            slot += t.getSize();
        }
        
        // The call is forwarded to the current instance of this class with the same name and
        // signature.
        mv.visitMethodInsn(INVOKEVIRTUAL, transformAdapter.getClassName(), name, signature);

        // A descriptor ending in ")V" means a void method, so returnValue emits a plain return.
        if (signature.charAt(signature.length() - 2) == ')') {
            returnValue();
        }
        else {
            // Otherwise casting and wrapping is necessary
            Type ret = Type.getReturnType(signature);
            String internalName = ret.getInternalName();
            
            // Non-Object results are passed through getKnownVersion and cast to the declared
            // return type before ARETURN.
            if(!internalName.equals(Type.getInternalName(Object.class))) {
                mv.visitLdcInsn(Type.getType("L" + transformAdapter.getClassName() + ";"));
                mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "getKnownVersion", "(Ljava/lang/Object;Ljava/lang/Class;)Ljava/lang/Object;");
                mv.visitTypeInsn(CHECKCAST, internalName);
            }
            
            mv.visitInsn(ARETURN);
        }

        // The null path still has the duplicated module on the stack, which is popped before both
        // paths join at l1.
        mv.visitLabel(l2);
        mv.visitInsn(POP);
        
        mv.visitLabel(l1);
        
        // The forwarding call needs the target plus all argument slots on the stack, e.g. this,
        // int and long need four.
        stackMax = Math.max(slot, 2);
    }

    /**
     * There were different locations in which the stack size increased. We use the maximum
     * of the size.
     * @param stackMax Maximum of the stack size
     * @param localsMax Local variables that are used
     */
    @Override
    public void visitMaxs(int stackMax, int localsMax) {
        // The stack size from the forwarding code and the extra slots from transformed
        // instructions are both added.
        super.visitMaxs(Math.max(stackMax, this.stackMax) + stackAddition, localsMax);
    }

    /**
     * Nothing is added on method exit.
     */
    @Override
    protected void onMethodExit(int opcode) {
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) {
        if(!Util.checkForCompare(mv, opcode, label)) {
            super.visitJumpInsn(opcode, label);
        }
    }
    
    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        if(!Util.checkForClassInstructions(mv, opcode, owner, name, desc)) {
            super.visitMethodInsn(opcode, owner, name, desc);
        }
        else {
            // Transformed calls here reserve only one extra slot, unlike the two used for fields.
            stackAddition = Math.max(stackAddition, 1); // maybe we need one item on the stack
        }
    }
    
    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        if(!FieldUtil.transformFieldInst(transformAdapter, mv, opcode, owner, name, desc)) {
            super.visitFieldInsn(opcode, owner, name, desc);
        }
        else {
            stackAddition = Math.max(stackAddition, 2); // maybe we need 2 items on the stack
        }
    }
    
    @Override
    public void visitInsn(int opcode) {
        Util.checkForMonitor(mv, opcode);
        super.visitInsn(opcode);
    }
}
