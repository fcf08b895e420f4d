package org.netbeans.reload.instrument;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Makes each instance method first check whether its receiver belongs to the current class version
 * and, if not, forward the call to the current instance's method.
 */
class BootInstanceMethodAdapter extends AdviceAdapter implements Opcodes {

    protected MethodVisitor mv;
    private int stackAddition = 0;
    private AbstractTransformClassAdapter transformAdapter;
    private String name;
    private String signature;
    
    BootInstanceMethodAdapter(MethodVisitor mv, int access, String name, String signature,
            AbstractTransformClassAdapter transformAdapter) {
        super(mv, access, name, signature);
        this.mv = mv;
        this.transformAdapter = transformAdapter;
        this.name = name;
        this.signature = signature;
    }
    
    @Override
    public void visitJumpInsn(int opcode, Label label) {
        if (!Util.checkForCompare(mv, opcode, label)) {
            super.visitJumpInsn(opcode, label);        
        }
    }     
    
    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {        
        if (!Util.checkForClassInstructions(mv, opcode, owner, name, desc)) {
            super.visitMethodInsn(opcode, owner, name, desc);        
        }        
    }
    
    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        if (!FieldUtil.transformFieldInst(transformAdapter, mv, opcode, owner, name, desc)) {
            super.visitFieldInsn(opcode, owner, name, desc);        
        } else {
            // Rewritten field access needs up to two extra stack slots; the maximum is kept so
            // several rewrites do not add up.
            stackAddition = Math.max(stackAddition, 2);                    
        }
    }
    
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // Adds the extra slots to the maximum stack reported for the original code.
        super.visitMaxs(maxStack + stackAddition, maxLocals);
    }       
    
    @Override
    protected void onMethodEnter() {                
        Label l1 = new Label();
        mv.visitVarInsn(ALOAD, 0);
        
        //call method to determine if instance is currently loaded
        mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "isCurrentVersion",
                "(Ljava/lang/Object;)Z");
        // When isCurrentVersion returns true, jump past the forwarding code and run the original
        // body.
        mv.visitJumpInsn(IFNE, l1);
        
        //instance is not currently loaded - call the current version's method instead
        mv.visitVarInsn(ALOAD, 0); //load instance on the stack
        mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "getCurrentInstance", "(Ljava/lang/Object;)Ljava/lang/Object;"); 
        mv.visitTypeInsn(CHECKCAST, transformAdapter.getClassName());

        Type[] arguments = Type.getArgumentTypes(signature);
        // Slot 0 holds this, so arguments start at slot 1; long and double take two slots, so the
        // index advances by getSize.
        int stackPosition = 1;
        for (int i = 0; i < arguments.length; i++) { //add arguments on the stack
            Type t = arguments[i];            
            mv.visitVarInsn(t.getOpcode(Opcodes.ILOAD), stackPosition); //load opcode matching the argument type
            stackPosition += t.getSize();
        }
        
        //call method
        mv.visitMethodInsn(INVOKEVIRTUAL, transformAdapter.getClassName(), name, signature);
        
        // The second-to-last descriptor character is ')' only for one-letter returns, that is void
        // or a primitive, e.g. "(I)V" or "()J".
        if (signature.charAt(signature.length() - 2) == ')') { //return void or primitive
            returnValue();      
        } else { //return object
            Type ret = Type.getReturnType(signature);
            String internalName = ret.getInternalName();
            mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "getKnownVersion",
            "(Ljava/lang/Object;)Ljava/lang/Object;"); //translate returned object back to the old class version                
            // The cast is skipped for Object, since getKnownVersion already returns Object.
            if (!internalName.equals("java/lang/Object")) {
                mv.visitTypeInsn(CHECKCAST, internalName);
            }
            mv.visitInsn(ARETURN);
        }

        mv.visitLabel(l1);                     
        // Reserves stack slots for the forwarding sequence, the receiver and all argument slots and
        // at least two, on top of any field rewrite slots.
        stackAddition += Math.max(stackPosition, 2);
    }
}
