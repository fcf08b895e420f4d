/*
 * Rewrites the methods and instance fields of an ordinary class. A native method is redeclared
 * under the reload$$native$ prefix, and a Java method with the original name calls it. Each
 * concrete method gets a body adapter chosen by its kind, plus a SynchronizedMethodAdapter when
 * needed, with an AnalyzeWrapper always outermost. Instance fields lose final and get generated
 * access methods. visitEnd appends two extra methods to every non-interface class.
 */
package org.netbeans.reload.instrument;

import static org.objectweb.asm.Opcodes.*;

import java.lang.reflect.Modifier;

import org.netbeans.reload.instrument.field.InstanceFieldUtil;
import org.netbeans.reload.instrument.generate.GenerateByteCode;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

class TransformAdapter extends AbstractTransformClassAdapter
{

	TransformAdapter(ClassVisitor cv, String className)
	{
		super(cv, className);
	}

	@Override
	public void visit(final int version, final int access, final String name, final String signature, final String superName,
					  final String[] interfaces)
	{
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String signature, String genericSignature, String[] exceptions)
	{
		// This is checked first, so a native method never reaches the body adapters below, even an
		// abstract-looking or synchronized one.
		if (AccessUtil.isNative(access))
		{
			return generateNativeWrapper(name, access, signature, genericSignature, exceptions);
		}
		else if (isInterface || Modifier.isAbstract(access))
		{
			// Interface and abstract methods have no body to rewrite, so their declaration passes
			// through unchanged.
			return super.visitMethod(access, name, signature, genericSignature, exceptions);
		}
		else
		{
            int methodAccess = access;

            /**
             * With synchronization enabled, the synchronized modifier is removed from
             * instance methods; the SynchronizedMethodAdapter inserts explicit monitor
             * instructions instead.
             */
            if ((PreMain.isSynchronizationEnabled() && !AccessUtil.isStatic(methodAccess)))
            {
                // Only the emitted header loses the flag; the original access is still passed to
                // the adapters below, which is how the check at the SynchronizedMethodAdapter step
                // still sees ACC_SYNCHRONIZED.
                methodAccess = AccessUtil.unsetAccess(methodAccess, ACC_SYNCHRONIZED);
            }

			MethodVisitor mv = super.visitMethod(methodAccess, name, signature, genericSignature, exceptions);
			MethodVisitor adapter = null;

			// Constructors always get ConstructorAdapter, whatever the class or the method
			// modifiers.
			if (name.equals("<init>"))
			{
				adapter = new ConstructorAdapter(mv, access, name, signature, this);
			}
			else if (isFinal)
			{
				adapter = new DefaultMethodAdapter(mv, access, name, signature, this);
			}
			else if (AccessUtil.isStatic(access))
			{
				adapter = new DefaultMethodAdapter(mv, access, name, signature, this);
			}
			else if (AccessUtil.isPublic(access) == false && AccessUtil.isProtected(access) == false)
			{
				adapter = new DefaultMethodAdapter(mv, access, name, signature, this);
			}
			else
			{
				// Reached only for public or protected, non-static methods of a non-final class;
				// final classes, static methods, and private or package-private methods get
				// DefaultMethodAdapter.
				adapter = new InstanceMethodAdapter(mv, access, name, signature, this, isInnerClass);
			}

			// Same condition under which the modifier was stripped above, so a stripped method
			// always gets explicit monitor code in its place.
			if (PreMain.isSynchronizationEnabled() && AccessUtil.is(access, ACC_SYNCHRONIZED) && !AccessUtil.isStatic(access))
			{
				adapter = new SynchronizedMethodAdapter(getClassName(), access, name, signature, adapter, false);
			}

			// As the outermost visitor, AnalyzeWrapper receives every instruction first and then
			// passes it down the chain.
			adapter = new AnalyzeWrapper(getClassName(), access, name, signature, adapter);

			return adapter;
		}
	}

	@Override
	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value)
	{
		// Only instance fields are rewritten; static fields are declared exactly as read.
		if (AccessUtil.isStatic(access) == false)
		{
			addFieldAccess(name, desc, access);

			// Final is cleared before both the generated methods and the field declaration, so the
			// written field is not final.
			access = AccessUtil.unsetAccess(access, ACC_FINAL);

			InstanceFieldUtil.generateMethods(cv, getClassName(), getClassName(), access, name, desc, this);
		}

		return super.visitField(access, name, desc, signature, value);
	}

	@Override
	public void visitEnd()
	{
		FieldUtil.visitEnd(cv, this);

		if (isInterface == false)
		{
			MethodVisitor mv = FieldUtil.createUpdateMeVisitor(cv);

			mv.visitCode();

			GenerateByteCode.returnTrue(mv);

			// Limits are given explicitly because the ClassWriter used by SimpleTransformer is
			// built with flags 0.
			mv.visitMaxs(1, 1);
			mv.visitEnd();

			mv = FieldUtil.createHasMethodVisitor(cv);

			mv.visitCode();

			GenerateByteCode.returnFalse(mv);

			mv.visitMaxs(1, 2);
			mv.visitEnd();
		}

		super.visitEnd();
	}

	private MethodVisitor generateNativeWrapper(String name, int access, String signature, String genericSignature, String[] exceptions)
	{
		// Same prefix that PreMain registers through setNativeMethodPrefix, so the JVM can still
		// resolve the renamed native to its original native symbol.
		String nativeMethodName = "reload$$native$" + name;
		final int STANDARD_ARRAY_COUNT = 10;
		final int STANDARD_REGISTER_COUNT = 10;

		// The anonymous AdviceAdapter is used only for loadArgs; it writes the method without
		// ACC_NATIVE under the original name.
		AdviceAdapter mv = new AdviceAdapter(super.visitMethod(access & ~ACC_NATIVE, name, signature, genericSignature, exceptions), access & ~ACC_NATIVE, name, signature)
		{
		};

		mv.visitCode();

		// Leaves exactly one receiver on the stack: this itself when it is not a Reload$Marker or
		// its module is current, otherwise the result of ReloadFacade.getCurrentInstance(this),
		// cast to this class.
		if (AccessUtil.isStatic(access) == false)
		{
			Label labelIsCurrentVersion = new Label();

			mv.visitVarInsn(ALOAD, 0);
			mv.visitInsn(DUP);
			mv.visitTypeInsn(INSTANCEOF, "org/netbeans/reload/Reload$Marker");
			mv.visitJumpInsn(IFEQ, labelIsCurrentVersion);
			mv.visitInsn(DUP);
			mv.visitTypeInsn(CHECKCAST, "org/netbeans/reload/Reload$Marker");
			mv.visitMethodInsn(INVOKEINTERFACE, "org/netbeans/reload/Reload$Marker", "reload$$getReloadModule", "()Lorg/netbeans/reload/ReloadModule;");
			mv.visitMethodInsn(INVOKEVIRTUAL, "org/netbeans/reload/ReloadModule", "isCurrent", "()Z");
			mv.visitJumpInsn(IFNE, labelIsCurrentVersion);
			mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "getCurrentInstance", "(Ljava/lang/Object;)Ljava/lang/Object;");
			mv.visitTypeInsn(CHECKCAST, getClassName());

			mv.visitLabel(labelIsCurrentVersion);
		}

		// Loads only the parameters, so the receiver pushed above stays below them as the call
		// target.
		mv.loadArgs();
		// Static natives use INVOKESTATIC, private ones INVOKESPECIAL, all others INVOKEVIRTUAL.
		mv.visitMethodInsn(AccessUtil.isStatic(access) ? INVOKESTATIC : AccessUtil.isPrivate(access) ? INVOKESPECIAL : INVOKEVIRTUAL, getClassName(), nativeMethodName, signature);
		// Picks the return matching the type, e.g. LRETURN for long and RETURN for void.
		mv.visitInsn(Type.getReturnType(signature).getOpcode(IRETURN));

		// The class writer does not compute the stack limit: the fixed bound, or the receiver and
		// all argument slots where they need more.
		mv.visitMaxs(Math.max(STANDARD_ARRAY_COUNT * 2, Type.getArgumentsAndReturnSizes(signature) >> 2), STANDARD_REGISTER_COUNT);
		mv.visitEnd();

		// Still has the original access, including ACC_NATIVE, so the reader's visit of this
		// method writes the native declaration under the prefixed name.
		return super.visitMethod(access, nativeMethodName, signature, genericSignature, exceptions);
	}
}
