/*
 * Rewrites an instance method so that, on entry, it can forward the call to a reloaded
 * implementation through the method accessor cached in slot methodIndex and return that result.
 * The prologue is written straight to the wrapped visitor ahead of the original body. If the
 * instance update check is true, or no accessor is obtained, control falls into the unchanged
 * body. The visit overrides let FieldUtil and Util replace field accesses, method calls and
 * comparisons in the body, and they track the extra operand stack those replacements need for
 * visitMaxs.
 */
package org.netbeans.reload.instrument;

import org.netbeans.reload.instrument.generate.GenerateByteCode;
import org.netbeans.reload.instrument.generate.GenerateReloadFacade;
import org.netbeans.reload.instrument.generate.GenerateReloadMarker;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Instruments instance methods so that calls can be redirected to reloaded code.
 */
class NBMethodAdapter extends AdviceAdapter {

	public final static boolean DEBUG = false;
	
	private MethodVisitor mv;
	private String name;
	private String signature;
	private String className;
	private boolean isInnerClass;
	private int methodIndex;
	private NBTransformAdapter transformAdapter;
	
	/**
	 * Extra stack for replacements: 2 once any field access is rewritten, 1 once a method call is;
	 * the larger value is kept.
	 */
	private int stackAdditions = 0;
	NBMethodAdapter(NBTransformAdapter transformAdapter, MethodVisitor mv, int acc, String name, 
			String signature, String className, boolean isInnerClass, int methodIndex) {
		super(mv, acc, name, signature);
		this.transformAdapter = transformAdapter;
		this.mv = mv;
		this.name = name;
		this.signature = signature;
		this.className = className;
		this.isInnerClass = isInnerClass;
		this.methodIndex = methodIndex;
	}

	/**
	 * Unlike the static and constructor versions, a filled slot jumps straight into the try range
	 * without a second null check. The accessor is fetched by method name, by the runtime class of
	 * the object getCurrent yields for this, and by the argument types.
	 */
	protected void onMethodEnter() {
		Type[] arguments = Type.getArgumentTypes(signature);
		
		Label labelTryStart = new Label();
		Label labelTryEnd = new Label();
		Label labelTryHandler = new Label();
		Label labelUnlock = new Label();
		Label labelTheEnd = new Label();
		Label labelLocked = new Label();
		Label labelLockHandler = new Label();
		// The first range rethrows anything from the accessor call; the second, typed null,
		// catches everything raised while the lock is held.
		mv.visitTryCatchBlock(labelTryStart, labelTryEnd, labelTryHandler, "java/lang/Throwable");
		mv.visitTryCatchBlock(labelLocked, labelUnlock, labelLockHandler, null);
		newLocal(Type.getObjectType("java/lang/Throwable"));
		
		//IF(!UPDATEME(className)){
		GenerateByteCode.lineNumber(mv, 50001);
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		GenerateReloadMarker.invokeUpdateMe(mv, className);
		// A non-zero check result skips all injected code.
		mv.visitJumpInsn(Opcodes.IFNE, labelTheEnd);  

		//  IF(THISBASE_ACCESSOR == null){
		GenerateByteCode.lineNumber(mv, 50002);
		GenerateReloadMarker.getMethodAccessor(mv, className, methodIndex);
		mv.visitJumpInsn(Opcodes.IFNONNULL, labelTryStart); 

		//  LOCK()
		GenerateByteCode.lineNumber(mv, 50003);
		GenerateReloadMarker.writeLock(mv, className);
		mv.visitLabel(labelLocked);

		//		   IF(THISBASE_ACCESSOR == null)
		GenerateByteCode.lineNumber(mv, 50004);
		GenerateReloadMarker.getMethodAccessor(mv, className, methodIndex);		
		// Rechecked under the lock because another thread may have filled the slot after the first
		// check.
		mv.visitJumpInsn(Opcodes.IFNONNULL, labelUnlock);

		//		  THISBASE_ACCESSOR = ReloadFacade.getMethodAccessor("name", current.getClass());
		GenerateByteCode.lineNumber(mv, 50005);
		mv.visitLdcInsn(this.name);
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		GenerateReloadMarker.getCurrent(mv, className);
		GenerateByteCode.Object_getClass(mv);
		GenerateReloadFacade.invokeGetAccessor(mv, arguments);
		GenerateReloadMarker.putMethodAccessor(mv, className, methodIndex);

		//		}
		//  UNLOCK()
		GenerateByteCode.lineNumber(mv, 50006);
		mv.visitLabel(labelUnlock);
		GenerateByteCode.lineNumber(mv, 50007);
		// Both the filling path and the already-filled path reach this unlock.
		GenerateReloadMarker.writeUnlock(mv, className);

		//  IF(THISTARGET_ACCESSOR != null)
		GenerateByteCode.lineNumber(mv, 50008);
		GenerateReloadMarker.getMethodAccessor(mv, className, methodIndex);
		// If the slot is still null, the original body runs.
		mv.visitJumpInsn(Opcodes.IFNULL, labelTheEnd);
		
		//  	try(){
		GenerateByteCode.lineNumber(mv, 50009);
		mv.visitLabel(labelTryStart);

		//		return (TYPE)THISTARGET_ACCESSOR.invoke(argType0, Object[]{$1, $2});
		GenerateByteCode.lineNumber(mv, 50010);
		GenerateReloadMarker.getMethodAccessor(mv, className, methodIndex);
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		GenerateReloadMarker.getCurrent(mv, className);
		GenerateReloadMarker.getTargetClass(mv, className);		
		// The receiver is this's current object, and the class literal is the class named by the
		// transform adapter.
		mv.visitLdcInsn(Type.getType("L" + transformAdapter.getClassName() + ";"));
		Util.loadArgArray(mv, arguments, false);
		GenerateReloadFacade.invokeInvokeWithParams(mv);
		mv.visitLabel(labelTryEnd);
		GenerateByteCode.lineNumber(mv, 50011);
		// Emits the return instruction matching the method descriptor, so the accessor's result
		// ends the call.
		GenerateByteCode.returnType(mv, signature);
		//		}		
		//  } catch(Throwable t){
		//		RAISE t
		mv.visitLabel(labelTryHandler);
		GenerateByteCode.lineNumber(mv, 50012);
		mv.visitInsn(Opcodes.ATHROW);
		// The lookup under the lock threw: the lock is released and the exception thrown on.
		mv.visitLabel(labelLockHandler);
		GenerateReloadMarker.writeUnlock(mv, className);
		mv.visitInsn(Opcodes.ATHROW);
		//  }   
		//  }  IF
		//} } End Wrapper IF,{,} blocks.
		GenerateByteCode.lineNumber(mv, 50013);
		mv.visitLabel(labelTheEnd);

	}
	
	public void visitMaxs(int stackMax, int localsMax){
		// Stack floor of 10 plus the extra from replacements: a body needing 12 with a field
		// rewrite reports 14, and one needing 3 with a method rewrite reports 11.
		super.visitMaxs(Math.max(stackMax, 10) + stackAdditions, localsMax);
	}
	
	public void visitFieldInsn(int opcode, String owner, String name, String desc){
		// When FieldUtil emits its own code, the original access is dropped and two more stack
		// slots are reserved.
		if (!FieldUtil.transformFieldInst(transformAdapter, mv, opcode, owner, name, desc)){
			super.visitFieldInsn(opcode, owner, name, desc);
		}
		else stackAdditions = Math.max(stackAdditions, 2);
	}
	
	public void visitMethodInsn(int opcode, String owner, String name, String desc) {
		if (!Util.checkForClassInstructions(mv, opcode, owner, name, desc)){
			super.visitMethodInsn(opcode, owner, name, desc);
		}
		else stackAdditions = Math.max(stackAdditions, 1);
	}
	
	public void visitJumpInsn(int opcode, Label label) {
		// When checkForCompare emits its own code, the original jump is dropped.
		if (!Util.checkForCompare(mv, opcode, label)){
			super.visitJumpInsn(opcode, label);
		}
	}
	
	public void visitInsn(int opcode) {
		// Every zero-operand instruction goes through checkForMonitor and is then forwarded
		// unchanged.
		Util.checkForMonitor(mv, opcode);
		super.visitInsn(opcode);
	}
	
	
}
