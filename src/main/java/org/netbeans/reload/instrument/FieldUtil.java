/*
 * Rewrites field instructions in instrumented methods and supplies the names and helper methods
 * that the rewritten code calls. The method adapters pass each field instruction to
 * transformFieldInst, which returns true after emitting replacement bytecode and false when the
 * caller must emit the original instruction itself. Instance fields that involve a boot class get
 * a runtime Reload$Marker test that sends marked objects through ReloadFacade. Other instance
 * fields become calls to per-field static accessors on the owner, and statics of
 * NBTransformAdapter classes go through static accessors, guarded where needed by a runtime
 * hasMethod check. visitEnd generates accessors for inherited superclass fields.
 */
package org.netbeans.reload.instrument;

import static org.objectweb.asm.Opcodes.*;

import java.util.List;
import java.util.Map;

import org.netbeans.reload.instrument.field.BootFieldUtil;
import org.netbeans.reload.instrument.field.BootMultiFieldUtil;
import org.netbeans.reload.instrument.field.StaticFieldUtil;
import org.netbeans.reload.instrument.generate.GenerateReloadMarker;
import org.netbeans.reload.util.ArrayList;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Class to help with transformation of fields such as get and putfield,
 * get and putstatic
 *
 */
public class FieldUtil {
    /**
     * The emitted replacement must leave the operand stack exactly as the original instruction
     * would, so each branch consumes the same operands and pushes the same result. Boot-class
     * handling takes priority over the accessor rewriting, and in that branch GETSTATIC and
     * PUTSTATIC fall through to the final false.
     */
    static boolean transformFieldInst(AbstractTransformClassAdapter transformAdapter, MethodVisitor mv, int opcode, String owner, String name, String desc ) {
        if(BootTransformer.getInstance().isBootClass(owner) || BootTransformer.getInstance().isBootClass(transformAdapter.getClassName())) {
            char componentType = desc.charAt(0);

            if(opcode == PUTFIELD) {
                // Long and double values fill two stack slots, so the two-word DUP2_X1, POP2 and
                // DUP_X2 forms are needed to get the same this v this layout.
                if(componentType == 'D' || componentType == 'J') {
                    // this v(2)
                    mv.visitInsn(DUP2_X1); // => v this v
                    mv.visitInsn(POP2);    // => v this
                    mv.visitInsn(DUP_X2);   // => this v this
                }
                else {
                    // this v
                    mv.visitInsn(Opcodes.DUP_X1); // => v this v
                    mv.visitInsn(Opcodes.POP); // => v this
                    mv.visitInsn(Opcodes.DUP_X1);   // => this v this
                }
                
                Label start = new Label();
                Label end = new Label();

                // INSTANCEOF consumes the top copy of this, which leaves this v for whichever path
                // is taken.
                mv.visitTypeInsn(Opcodes.INSTANCEOF, "org/netbeans/reload/Reload$Marker");
                mv.visitJumpInsn(Opcodes.IFEQ, start);

                // bootPutField takes the value as an Object, so primitives are boxed first. For
                // example, an int v becomes an Integer.
                if(!(componentType == 'L' || componentType == '[')) {
                    PrimitiveTypes.valueOf(componentType).box(mv);
                }

                mv.visitLdcInsn(name);
                mv.visitLdcInsn(Type.getType("L" + owner + ";"));
                // Stack order matches the descriptor: target object, boxed value, field name,
                // owner class.
                mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", 
                        "bootPutField", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Class;)V");

                mv.visitJumpInsn(Opcodes.GOTO, end);

                // Unmarked objects run the original PUTFIELD on the preserved this v.
                mv.visitLabel(start);
                mv.visitFieldInsn(opcode, owner, name, desc);

                mv.visitLabel(end);
                return true;
            }
            else if(opcode == GETFIELD) {
                // get value m
                // ..bar(m);..
                mv.visitInsn(Opcodes.DUP); // => m m
                
                Label start = new Label();
                Label end = new Label();

                // The DUP keeps the object reference m for either path, because INSTANCEOF
                // consumes the copy on top.
                mv.visitTypeInsn(Opcodes.INSTANCEOF, "org/netbeans/reload/Reload$Marker");
                mv.visitJumpInsn(Opcodes.IFEQ, start);
                
                mv.visitLdcInsn(name);
                mv.visitLdcInsn(Type.getType("L" + owner + ";"));
                mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", 
                        "bootGetField", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/Object;");

               // bootGetField returns an Object, which is cast back to the field's reference type
               // or unboxed to its primitive, so the stack matches a plain GETFIELD.
               if(componentType == 'L' || componentType == '[') {
                    mv.visitTypeInsn(Opcodes.CHECKCAST, Type.getType(desc).getInternalName());
               }
               else {
                    PrimitiveTypes.valueOf(componentType).unbox(mv);
               }

               
               mv.visitJumpInsn(Opcodes.GOTO, end);

               mv.visitLabel(start);
               mv.visitFieldInsn(opcode, owner, name, desc);
               
               mv.visitLabel(end);
                
                
                return true;
            }
        }
        else if(transformAdapter != null) {
            // The object reference is already on the stack. Pushing the owner Class completes the
            // (Object, Class) arguments of the static getter on the owner.
            if(opcode == GETFIELD) {
                mv.visitLdcInsn(Type.getType("L" + owner + ";"));

                mv.visitMethodInsn(INVOKESTATIC, owner, generateAccessorName(name, true), 
                        "(Ljava/lang/Object;Ljava/lang/Class;)" + desc);
                
                return true;
            }
            else if(opcode == PUTFIELD) {
                // Stack is object, value, Class, which matches the setter descriptor (Object,
                // desc, Class)V.
                mv.visitLdcInsn(Type.getType("L" + owner + ";"));

                mv.visitMethodInsn(INVOKESTATIC, owner, generateAccessorName(name, false), 
                        "(Ljava/lang/Object;" + desc + "Ljava/lang/Class;)V");
                
                return true;
            }
            else if(transformAdapter instanceof NBTransformAdapter) {
                // Only NBTransformAdapter classes have their static field instructions rewritten.
                // Interface owners keep the original instruction.
                if(Util.isInterface(owner)) {
                    // don't touch interfaces
                    return false;
                }
                
                if(opcode == GETSTATIC) {
                    
                    if(transformAdapter.getClassName().equals(owner) ) {
                        Integer access = transformAdapter.getFieldAccess(owner, name, desc);
                        
                        // A known access value means the field is declared in this class, so the
                        // static getter can be called without a runtime check.
                        if(access != null) {
                            // the field is declared in this class, so the accessor exists
                            mv.visitMethodInsn(INVOKESTATIC, owner, 
                                StaticFieldUtil.generateAccessorName(name, true), "()" + desc);

                            return true;
                        }
                        
                        // For an owner equal to this class without its own declaration, the
                        // original GETSTATIC is kept when isSuperBootClass holds.
                        if(transformAdapter.isSuperBootClass()) {
                            // statics of bootclass super classes are not managed
                            return false;
                        }
                    }
                    
                    // otherwise decide at runtime whether the accessor method is available
                    
                    Label secondMethod = new Label();
                    Label finish = new Label();

                    // For any other case the choice is made at runtime. Interface owners and
                    // owners whose reload$$hasMethod reports no accessor for the name-descriptor
                    // key take the plain GETSTATIC.
                    mv.visitLdcInsn(Type.getType("L" + owner + ";"));
                    
                    // are we referencing a field of an interface
                    mv.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(Class.class), "isInterface", "()Z");
                    mv.visitJumpInsn(IFNE, secondMethod);
                    
                    // check, if an accessor method is available for that
                    mv.visitLdcInsn(AbstractTransformClassAdapter.getFieldAccessKey(name, desc));
                    
                    // invoke the generated hasMethod of the owner
                    GenerateReloadMarker.invokeHasMethod(mv, owner);
                    
                    // A zero result from the hasMethod call selects the plain field read.
                    mv.visitJumpInsn(IFEQ, secondMethod);

                    // getstatic accessor
                    mv.visitMethodInsn(INVOKESTATIC, owner, 
                        StaticFieldUtil.generateAccessorName(name, true), "()" + desc);
                    mv.visitJumpInsn(GOTO, finish);
                    
                    // second method like usual
                    mv.visitLabel(secondMethod);
                    mv.visitFieldInsn(opcode, owner, name, desc);
                    mv.visitLabel(finish);
                    
                    
                    return true;
                }
                else if(opcode == PUTSTATIC) {
                    // Unlike GETSTATIC, the setter accessor is called with no runtime check. The
                    // value on the stack becomes its single argument.
                    mv.visitMethodInsn(INVOKESTATIC, owner, 
                        StaticFieldUtil.generateAccessorName(name, false), "(" + desc + ")V");

                    return true;
                }
            }
        }
        
        // No rewrite applies, so the caller emits the original instruction.
        return false;
    }
    
    /**
     * Generates the name for an accessor method that accesses instance fields.
     * @param fieldName The name of the field
     * @param get If set, then it is in name the get operation.
     * @return Name of accessor method.
     */
    public static String generateAccessorName(String fieldName, boolean get) {
        // For example, field count gives reload$instance$getcount for get and
        // reload$instance$setcount for set.
        return "reload$instance$" + (get ? "get" : "set") + fieldName;
    }
    
    /**
     * Builds a state-field name whose scope part depends on access. The package is kept when
     * isPrivate or isPackagePrivate holds, and the simple class name only when isPrivate holds.
     */
    public static String generateStateFieldName(String className, String fieldName, int access) {
        className = className.replace('.', '/');

        int index = className.lastIndexOf("/");
        
        // With no slash the class is in the default package, and the marker $emptyPackageName$
        // stands in for the package.
        String packageName = index < 0 ? "$emptyPackageName$" : className.substring(0, index);
        String simpleClassName = index < 0 ? className : className.substring(index + 1);
        
        boolean includePackage = AccessUtil.isPrivate(access) ||
                AccessUtil.isPackagePrivate(access);
        
        boolean includeClass = AccessUtil.isPrivate(access);
        
        StringBuilder sb = new StringBuilder("reload$$state$");
        if(includePackage) {
            sb.append(packageName);
        }
        
        sb.append("$");
        
        if(includeClass) {
            sb.append(simpleClassName);
        }
        
        sb.append("$");
        
        sb.append(fieldName);
        
        // For example, class a.b.C and field x give reload$$state$a/b$C$x when isPrivate holds,
        // which normalizes to reload$$state$a_b$C$x. When neither check holds, both parts are
        // empty: reload$$state$$$x.
        return normalizeClassName(sb.toString());
    }
    
    private static String normalizeClassName(String className) {
        return className.replace('/', '_').replace('.', '_');
    }
    
    /**
     * Does nothing when getSuperFields returns null. Otherwise it first generates multi-field
     * accessors, then single accessors for the remaining inherited fields.
     */
    static void visitEnd(ClassVisitor cv, AbstractTransformClassAdapter transformAdapter) {
        List<BootTransformer.FieldInfo> fields = transformAdapter.getSuperFields();

        if(fields != null) {
            Map<String, ArrayList<BootTransformer.FieldInfo>> duplicateVisibleFields = transformAdapter.getDuplicateVisibleSuperFields();
            for(Map.Entry<String, ArrayList<BootTransformer.FieldInfo>> entry : duplicateVisibleFields.entrySet()) {
                String name = entry.getValue().get(0).name;
                String signature = entry.getValue().get(0).signature;
                // Only the first entry's name and signature are looked up, because all entries in
                // a group are matched against a declaration in this class by that pair.
                Integer access = transformAdapter.getFieldAccess(transformAdapter.getClassName(), name, signature);

                if(access != null) {
                    // field already declared in this class -> no method needs to be implemented for this
                } else {
                    System.out.println("Generating multi access method for: " + name);
                    BootMultiFieldUtil.generateMethods(cv, transformAdapter.getClassName(), entry.getValue(), transformAdapter);
                }
            }
            
            // Static fields, fields redeclared here, and fields this class cannot reach are
            // skipped. Fields visible from several superclasses are skipped because the loop above
            // already covered them.
            for(int i = 0; i < fields.size(); i++) {
                BootTransformer.FieldInfo next = fields.get(i);
                
                if(AccessUtil.isStatic(next.access)) {
                    continue;
                }
                
                Integer access = transformAdapter.getFieldAccess(transformAdapter.getClassName(), next.name, next.signature);

                if(access != null) {
                    // field already declared in this class
                    continue;
                }
                
                if(AccessUtil.isPrivate(next.access) ||
                        (AccessUtil.isPackagePrivate(next.access) && !isSamePackage(transformAdapter.getClassName(), next.className))) {
                    // we cannot access another package private field and also not private fields from superclasses
                    continue;
                }
                
                if(transformAdapter.hasMultipleVisibleSuperField(next)) {
                    // field defined in multiple visible super classes, handled by the multi access methods above
                    continue;
                }

                BootFieldUtil.generateMethods(cv, transformAdapter.getClassName(), next.className, next.name, next.signature, next.access);
            }
        }
    }

    /**
     * For example, a/b/C and a/bc/D give a/b/ and a/bc/, which differ. The trailing slash keeps a
     * package from matching one whose name merely begins with it.
     */
    public static boolean isSamePackage(String className1, String className2) {
        // The package with its closing slash; the default package, with no slash, is empty.
        return className1.substring(0, className1.lastIndexOf('/') + 1).equals(
                className2.substring(0, className2.lastIndexOf('/') + 1));
    }
    
    public static boolean isPrimitive(String type) {
        return type.length() == 1;
    }
    
    public static boolean isPrimitive(Type type) {
        return isPrimitive(type.getDescriptor());
    }

    /**
     * Declares the public synthetic instance method reload$$updateMe()Z on cv. The caller must
     * write its body and finish the returned visitor.
     */
    static MethodVisitor createUpdateMeVisitor(ClassVisitor cv) {
        return cv.visitMethod(Opcodes.ACC_SYNTHETIC | ACC_PUBLIC, "reload$$updateMe", "()Z", null, null);
    }

    /**
     * Declares the public static synthetic method reload$$hasMethod(String)Z. The caller supplies
     * its body.
     */
    static MethodVisitor createHasMethodVisitor(ClassVisitor cv) {
        return cv.visitMethod(Opcodes.ACC_SYNTHETIC | ACC_PUBLIC | ACC_STATIC, "reload$$hasMethod", "(Ljava/lang/String;)Z", null, null);
    }
    
    /**
     * Requires local 0 to hold an instance, so it fits only in non-static methods. It leaves the
     * boolean result of reload$$updateMe on the stack.
     */
    public static void callUpdateMeMethod(MethodVisitor mv, String className) {
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitTypeInsn(Opcodes.CHECKCAST, className);
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "reload$$updateMe", "()Z");
    }
}
