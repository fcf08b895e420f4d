/*
 * Maps each JVM primitive descriptor letter to the wrapper class, the descriptors and the opcodes
 * needed to box, unbox, load, return or name that primitive in generated bytecode. Callers look up
 * a constant by its descriptor, as a char or a string, and then call box, unbox or type to append
 * instructions to an ASM MethodVisitor.
 */
package org.netbeans.reload.instrument;

import static org.objectweb.asm.Opcodes.*;

import org.objectweb.asm.MethodVisitor;

public enum PrimitiveTypes
{
	B("B", "java/lang/Byte",		"(B)Ljava/lang/Byte;",		ILOAD,	1,	IRETURN,	"byteValue",	"()B"),
	C("C", "java/lang/Character",	"(C)Ljava/lang/Character;",	ILOAD,	1,	IRETURN,	"charValue",	"()C"),
	D("D", "java/lang/Double",		"(D)Ljava/lang/Double;",	DLOAD,	2,	DRETURN,	"doubleValue",	"()D"),
	F("F", "java/lang/Float",		"(F)Ljava/lang/Float;",		FLOAD,	1,	FRETURN,	"floatValue",	"()F"),
	I("I", "java/lang/Integer",		"(I)Ljava/lang/Integer;",	ILOAD,	1,	IRETURN,	"intValue",		"()I"),
	J("J", "java/lang/Long",		"(J)Ljava/lang/Long;",		LLOAD,	2,	LRETURN,	"longValue",	"()J"),
	S("S", "java/lang/Short",		"(S)Ljava/lang/Short;",		ILOAD,	1,	IRETURN,	"shortValue",	"()S"),
	Z("Z", "java/lang/Boolean",		"(Z)Ljava/lang/Boolean;",	ILOAD,	1,	IRETURN,	"booleanValue",	"()Z");

	public final String type;
	public final String wrapperClass;
	public final String valueOfDescriptor;
	public final int loadInstruction;
	/**
	 * Local variable slots the value takes: 2 for double and long (D, J), 1 for the rest.
	 */
	public final int registerCount;
	public final int returnInstruction;
	public final String unboxMethod;
	public final String primitiveReturnSignature;

	private PrimitiveTypes(String type, String wrapperClass, String valueOfDescriptor, int loadInstruction, int registerCount, int returnInstruction, String unboxMethod, String primitiveReturnSignature)
	{
		this.type=type;
		this.wrapperClass=wrapperClass;
		this.valueOfDescriptor=valueOfDescriptor;
		this.loadInstruction=loadInstruction;
		this.registerCount=registerCount;
		this.returnInstruction=returnInstruction;
		this.unboxMethod = unboxMethod;
		this.primitiveReturnSignature = primitiveReturnSignature;
	}

	/**
	 * Delegates to the enum's generated valueOf(String), so 'J' gives J, while a letter that is
	 * not a primitive descriptor, such as 'L', throws IllegalArgumentException.
	 */
	public static PrimitiveTypes valueOf(char c) {

		return valueOf(Character.toString(c));
	}

	/**
	 * Expects the primitive on the stack and leaves the wrapper returned by the wrapper's static
	 * valueOf, e.g. Integer.valueOf(I).
	 */
	public void box(MethodVisitor mv)
	{
		mv.visitMethodInsn(INVOKESTATIC, wrapperClass, "valueOf", valueOfDescriptor);
	}

	/**
	 * The cast comes first so that the unboxing call gets the wrapper type; a value of any other
	 * class fails here with ClassCastException at run time.
	 */
	public void unbox(MethodVisitor mv)
	{
		mv.visitTypeInsn(CHECKCAST, wrapperClass);
		mv.visitMethodInsn(INVOKEVIRTUAL, wrapperClass, unboxMethod, primitiveReturnSignature);
	}

	/**
	 * Pushes the wrapper's static TYPE field, which holds the Class object of the primitive
	 * itself, e.g. int.class for I.
	 */
	public void type(MethodVisitor mv)
	{
		mv.visitFieldInsn(GETSTATIC, wrapperClass, "TYPE", "Ljava/lang/Class;");
	}
}
