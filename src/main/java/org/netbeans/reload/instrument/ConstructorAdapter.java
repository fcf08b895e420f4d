package org.netbeans.reload.instrument;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * This class is used to transform constructors.
 *
 */
public class ConstructorAdapter extends AdviceAdapter {

    private MethodVisitor mv;
    private String name;
    private String desc;

    /**
     * Set once the super or this call has been visited. Only after that call
     * are field instructions transformed.
     */
    private boolean isSuperFound = false;

    private AbstractTransformClassAdapter transformAdapter;

    /**
     * Creates a new ConstructorAdapter
     * @param mv Underlying MethodVisitor
     * @param access Access flag
     * @param name Name of the constructor <init>
     * @param desc Description of the method
     * @param transformAdapter Adapter that holds also references to all fields. This is
     * important for the lookup of fields in super classes.
     */
    public ConstructorAdapter(MethodVisitor mv, int access, String name, String desc, AbstractTransformClassAdapter transformAdapter) {
        super(mv, access, name, desc);
        this.mv = mv;
        this.name = name;
        this.desc = desc;
        this.transformAdapter = transformAdapter;
    }

    /**
     * Two slots are added because the entry check keeps the module reference on the stack while it
     * is tested for null and then consumed.
     */
    @Override
    public void visitMaxs(int stack, int locals) {
        super.visitMaxs(stack + 2, locals);
    }
    
    /**
     * Generates code that leaves the constructor right away if the instance
     * belongs to a reload module that is not current.
     */
    @Override
    protected void onMethodEnter() {
        Label l1 = new Label();
        Label l2 = new Label();
        // Instances that are not a Reload$Marker skip the whole check and run the constructor
        // normally.
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitTypeInsn(Opcodes.INSTANCEOF, "org/netbeans/reload/Reload$Marker");
        mv.visitJumpInsn(Opcodes.IFEQ, l1);

        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitTypeInsn(Opcodes.CHECKCAST, "org/netbeans/reload/Reload$Marker");
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "org/netbeans/reload/Reload$Marker", 
                "reload$$getReloadModule", "()Lorg/netbeans/reload/ReloadModule;");
        // The module is duplicated so the null test can consume one copy while the other stays for
        // isCurrent.
        mv.visitInsn(Opcodes.DUP);
        mv.visitJumpInsn(Opcodes.IFNULL, l2);
        
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/netbeans/reload/ReloadModule", "isCurrent", "()Z");
        mv.visitJumpInsn(Opcodes.IFNE, l1);
        // A constructor returns void, so a plain RETURN leaves an instance of a stale module
        // without running its body.
        mv.visitInsn(Opcodes.RETURN); // no return value here

        // On the null path the duplicated module is still on the stack and must be popped before
        // both paths join at l1.
        mv.visitLabel(l2);
        mv.visitInsn(Opcodes.POP);
        
        mv.visitLabel(l1);
    }
    
    /**
     * Visits instance and static field instructions. After the super or this call
     * they are transformed.
     * @param opcode Instruction that will be executed, e.g. GETFIELD
     * @param owner Name of the contained class, e.g. OwningClass
     * @param name Name of the field, e.g. attributeName
     * @param desc Descriptor of the field, e.g. I, Ljava/lang/Integer;, [[Z
     */
    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        // Field instructions before the super or this call run on an uninitialized object, so they
        // are only rewritten once that call has been seen.
        if (!isSuperFound || !FieldUtil.transformFieldInst(transformAdapter, mv, opcode, owner, name, desc)) {
            super.visitFieldInsn(opcode, owner, name, desc);
        }
    }
    
    /**
     * After the super (or this call) it is safe to execute arbitrary methods and access
     * fields of this object.
     * 
     * @param opcode Instruction to execute, e.g. INVOKEVIRTUAL
     * @param owner Name of the class to invoke this method, e.g. MyObject
     * @param name Name of the method, e.g. methodName
     * @param desc Descriptor of the method signature
     */
    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        // Any INVOKESPECIAL, including a private method or a NEW-ed object's constructor, sets the
        // flag; once set it never clears.
        isSuperFound = isSuperFound || opcode == INVOKESPECIAL; // INVOKESPECIAL > super or this call
        // if transformation of the instruction was not performed
        if (!Util.checkForClassInstructions(mv, opcode, owner, name, desc)) {
            super.visitMethodInsn(opcode, owner, name, desc);
        }
    }
    
    @Override
    public void visitInsn(int opcode) {
        // Monitor instructions are passed to Util first and are then always forwarded unchanged.
        Util.checkForMonitor(mv, opcode);
        super.visitInsn(opcode);
    }
}
