/*
 * Static helpers that emit bytecode routing chosen instructions through ReloadFacade: object-array
 * access, reference comparison, hashCode, Object's monitor methods and some Class queries. The
 * check methods return true when they emitted a replacement and false when the caller must emit
 * the original instruction. checkForMonitor only prepends a call. Others build Object[] or Class[]
 * arrays on the stack, and a static set records class names registered as interfaces.
 */
package org.netbeans.reload.instrument;

import static org.objectweb.asm.Opcodes.*;

import org.netbeans.reload.instrument.generate.GenerateReloadFacade;
import org.netbeans.reload.util.HashSet;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

public class Util
{

	/**
	 * Reads the stack model of AnalyzeWrapper; for AALOAD the array reference sits below the
	 * index, at size - 2, and a null entry means its type is unknown, so the plain instruction is
	 * kept.
	 */
	static boolean checkForArrayOpcodes(MethodVisitor mv, int opcode, AnalyzeWrapper analyze)
	{
		if (opcode == AALOAD)
		{
			if (analyze.stack.get(analyze.stack.size() - 2) == null)
			{
				return false;
			}

			String type = analyze.stack.get(analyze.stack.size() - 2).toString();

			if (type.length() < 3)
				return false;

			if (type.charAt(1) != 'L')
				return false;

			mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "arrayLoad", "([Ljava/lang/Object;I)Ljava/lang/Object;");
			type = type.substring(2, type.length() - 1);
			mv.visitTypeInsn(CHECKCAST, type);
		}
		else if (opcode == AASTORE)
		{
			// Every AASTORE is routed through arrayStore, whatever the array type.
			mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "arrayStore", "([Ljava/lang/Object;ILjava/lang/Object;)V");
		}
		else if (opcode == ARRAYLENGTH)
		{
			// The array is on top of the stack here; only descriptors ending in ';', i.e. with
			// reference elements such as [[Ljava/lang/String;, go to arrayLength.
			String type = analyze.stack.get(analyze.stack.size() - 1).toString();

			if (type.charAt(type.length() - 1) != ';')
				return false;

			mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "arrayLength", "([Ljava/lang/Object;)I");
		}
		else
			return false;

		return true;
	}

	/**
	 * Reference comparisons are decided by ReloadFacade.ifAcmp; the jump after the call is
	 * emitted here.
	 */
	static boolean checkForCompare(MethodVisitor mv, int opcode, Label label)
	{
		// IF_ACMPEQ becomes IFEQ and IF_ACMPNE becomes IFNE on the value ifAcmp returns, so the
		// branch is taken when it returns false or true respectively.
		if (opcode == IF_ACMPEQ)
		{
			mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "ifAcmp", "(Ljava/lang/Object;Ljava/lang/Object;)Z");
			mv.visitJumpInsn(IFEQ, label);

			return true;
		}
		else if (opcode == IF_ACMPNE)
		{
			mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "ifAcmp", "(Ljava/lang/Object;Ljava/lang/Object;)Z");
			mv.visitJumpInsn(IFNE, label);

			return true;
		}

		return false;
	}

	static boolean checkForClassInstructions(MethodVisitor mv, int opcode, String owner, String name, String desc)
	{
		if (opcode == INVOKEVIRTUAL || opcode == INVOKESPECIAL)
		{
			if (name.equals("hashCode") && desc.equals("()I"))
			{
				// Stack trace: [obj] becomes [obj, obj], then [obj, hash] after the original call,
				// then [result] after getHashCode.
				mv.visitInsn(DUP);
				mv.visitMethodInsn(opcode, owner, name, desc);
				mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "getHashCode", "(Ljava/lang/Object;I)I");

				return true;
			}
		}

		if (opcode == INVOKEVIRTUAL)
		{
			if (PreMain.isSynchronizationEnabled() && owner.equals("java/lang/Object"))
			{
				if ((name.equals("notify") || name.equals("notifyAll") || name.equals("wait")) && desc.equals("()V"))
				{
					GenerateReloadFacade.invokeGetMonitor(mv);
					mv.visitMethodInsn(opcode, owner, name, desc);

					return true;
				}
				else if (name.equals("wait") && desc.equals("(J)V"))
				{
					// For wait(long) the receiver lies under a two-slot long: [obj, J] becomes [J,
					// obj], the facade call applies to the receiver, and DUP_X2 with POP restore
					// the order [receiver, J].
					mv.visitInsn(DUP2_X1);
					mv.visitInsn(POP2);

					GenerateReloadFacade.invokeGetMonitor(mv);

					mv.visitInsn(DUP_X2);
					mv.visitInsn(POP);

					mv.visitMethodInsn(opcode, owner, name, desc);

					return true;
				}
			}
			else if (owner.equals("java/lang/Class"))
			{
				// Both Class references are already on the stack in receiver-then-argument order,
				// matching the static (Class, Class) signature.
				if (name.equals("isAssignableFrom") && desc.equals("(Ljava/lang/Class;)Z"))
				{
					mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "isAsignableFrom", "(Ljava/lang/Class;Ljava/lang/Class;)Z");

					return true;
				}
				else if (name.equals("cast") && desc.equals("(Ljava/lang/Object;)Ljava/lang/Object;"))
				{
					return false;
				}
				else if (name.equals("asSubclass") && desc.equals("(Ljava/lang/Class;)Ljava/lang/Class;"))
				{
					return false;
				}
				else if (name.equals("isInstance") && desc.equals("(Ljava/lang/Object;)Z"))
				{
					// Same method name on ReloadFacade, with the receiver passed as the first
					// argument.
					mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", name, "(Ljava/lang/Class;Ljava/lang/Object;)Z");
					return true;
				}
				else if (name.equals("getInterfaces") && desc.equals("()[Ljava/lang/Class;"))
				{
					// The original call runs first; only its resulting array is passed through the
					// facade.
					mv.visitMethodInsn(opcode, owner, name, desc);
					mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "getInterfaces", "([Ljava/lang/Class;)[Ljava/lang/Class;");

					return true;
				}
				else if (name.equals("isInterface") && desc.equals("()Z"))
				{
					mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "isInterface", "(Ljava/lang/Class;)Z");

					return true;
				}
			}
		}

		return false;
	}

	static void checkForMonitor(MethodVisitor mv, int opcode)
	{
		if (PreMain.isSynchronizationEnabled())
		{
			// Only adds the facade call ahead of the monitor instruction; the MONITORENTER or
			// MONITOREXIT itself is not emitted here.
			if (opcode == MONITORENTER || opcode == MONITOREXIT)
			{
				GenerateReloadFacade.invokeGetMonitor(mv);
			}
		}
	}

	/**
	 * Picks the shortest int push. For example, -1 to 5 map to ICONST_M1 to ICONST_5, whose
	 * opcodes are ICONST_0 + value; 100 uses BIPUSH; 1000 uses SIPUSH; larger values use LDC.
	 */
	private static void loadInt(MethodVisitor mv, int value)
	{
		if (value >= -1 && value <= 5)
		{
			mv.visitInsn(ICONST_0 + value);
		}
		else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE)
		{
			mv.visitIntInsn(BIPUSH, value);
		}
		else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE)
		{
			mv.visitIntInsn(SIPUSH, value);
		}
		else
		{
			mv.visitLdcInsn(new Integer(value));
		}
	}

	static void loadArgArray(MethodVisitor mv, Type[] arguments, boolean staticMethod)
	{
		loadInt(mv, arguments.length);
		mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");

		// Slot 0 holds this for instance methods; each argument advances by its size, so (int,
		// long, Object) read slots 1, 2 and 4.
		int localOffset = (staticMethod ? 0 : 1);

		for (int i = 0; i < arguments.length; i++)
		{
			Type type = arguments[i];

			// DUP keeps the array reference on the stack after each AASTORE, so the finished
			// Object[] is left on top.
			mv.visitInsn(DUP);
			loadInt(mv, i);
			mv.visitVarInsn(type.getOpcode(ILOAD), localOffset);

			if (FieldUtil.isPrimitive(type.getDescriptor()))
			{
				PrimitiveTypes.valueOf(type.getDescriptor()).box(mv);
			}

			mv.visitInsn(AASTORE);

			localOffset = localOffset + type.getSize();
		}
	}

	public static void loadClassArray(MethodVisitor mv, Type[] params)
	{
		loadInt(mv, params.length);
		mv.visitTypeInsn(ANEWARRAY, "java/lang/Class");

		for (int i = 0; i < params.length; i++)
		{
			Type type = params[i];

			mv.visitInsn(DUP);
			loadInt(mv, i);

			// Primitives are named through the wrapper's TYPE field; reference types are pushed as
			// a Type constant with LDC.
			if (FieldUtil.isPrimitive(type.getDescriptor()))
			{
				PrimitiveTypes.valueOf(type.getDescriptor()).type(mv);
			}
			else
			{
				mv.visitLdcInsn(type);
			}

			mv.visitInsn(AASTORE);
		}
	}

	/**
	 * Static, so registrations persist and are shared across every class transformed in this VM.
	 */
	private static final HashSet<String> interfaces = new HashSet<String>();

	static void registerInterface(String className)
	{
		interfaces.add(className);
	}

	static boolean isInterface(String className)
	{
		return interfaces.contains(className);
	}

	static void registerInterface(String[] classNames)
	{
		// A null array, such as an absent interface list, registers nothing.
		if (classNames != null)
		{
			for (String className : classNames)
			{
				registerInterface(className);
			}
		}
	}
}
