/*
 * Rewrites a static method so that each call can be forwarded to a reloaded implementation through
 * the method accessor cached in slot methodIndex. The prologue, written straight to the wrapped
 * visitor, runs the static update check and fills the slot under a double-checked write lock. It
 * then invokes the accessor with a null receiver and returns the result. If the check is true or
 * the slot stays empty, the original body runs. Field accesses, method calls and comparisons in
 * the body may be replaced by FieldUtil and Util.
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

class NBStaticMethodAdapter extends AdviceAdapter {

	private MethodVisitor mv;
	private String name;
	private String signature;
	private String className;
	private int methodIndex;
	private NBTransformAdapter transformAdapter;
	
	NBStaticMethodAdapter(MethodVisitor mv, int access, String name, String signature, 
			String className, int methodIndex, NBTransformAdapter transformAdapter) {
		super(mv, access, name, signature);
		this.mv = mv;
		this.name = name;
		this.signature = signature;
		this.className = className;
		this.methodIndex = methodIndex;
		this.transformAdapter = transformAdapter;
	}

	
	/**
	 * The accessor is looked up by method name, the target class and the parameter types, since
	 * there is no instance whose class could be asked.
	 */
	protected void onMethodEnter() {
		Type[] params = Type.getArgumentTypes(signature);
		Label labelTryStart = new Label();
		Label labelTryEnd = new Label();
		Label labelTryCatch = new Label();
		Label labelTheEnd = new Label();
		Label labelUnlock = new Label();
		Label labelInvoke = new Label();
		Label labelLocked = new Label();
		Label labelLockCatch = new Label();
		// The first range rethrows anything from the accessor call; the second, typed null,
		// catches everything raised while the lock is held.
		mv.visitTryCatchBlock(labelTryStart, labelTryEnd, labelTryCatch, "java/lang/Throwable");
		mv.visitTryCatchBlock(labelLocked, labelUnlock, labelLockCatch, null);
		
		newLocal(Type.getObjectType("java/lang/Throwable"));
		
		//   if(!UPDATEME(className)){
		GenerateByteCode.lineNumber(mv, 50001);
		GenerateReloadMarker.invokeStaticUpdateMe(mv, className);
		// A non-zero check result skips all injected code.
		mv.visitJumpInsn(Opcodes.IFNE, labelTheEnd);

		//  	IF(STATIC_ACCESSOR == null)
		GenerateByteCode.lineNumber(mv, 50002);
		GenerateReloadMarker.getMethodAccessor(mv, className, methodIndex);
		// A filled slot skips the lock, but labelInvoke still checks it for null.
		mv.visitJumpInsn(Opcodes.IFNONNULL, labelInvoke);

		//  		LOCK()
		GenerateByteCode.lineNumber(mv, 50003);
		GenerateReloadMarker.writeLock(mv, className);
		mv.visitLabel(labelLocked);

		//    			if(THISBASE_ACCESSOR == null)
		GenerateByteCode.lineNumber(mv, 50004);
		GenerateReloadMarker.getMethodAccessor(mv, className, methodIndex);		
		// Rechecked under the lock because another thread may have filled the slot after the first
		// check.
		mv.visitJumpInsn(Opcodes.IFNONNULL, labelUnlock);
		
		//			   (BASE_ACCESSOR == null) BASE_ACCESSOR = ReloadFacade.getMethodAccessor("name");
		GenerateByteCode.lineNumber(mv, 50005);
		mv.visitLdcInsn(name);
		GenerateReloadMarker.getTargetClass(mv, className);
		GenerateReloadFacade.invokeGetAccessor(mv, params);
		GenerateReloadMarker.putMethodAccessor(mv, className, methodIndex);

		//		}
		//  UNLOCK()
		GenerateByteCode.lineNumber(mv, 50006);
		mv.visitLabel(labelUnlock);
		GenerateByteCode.lineNumber(mv, 50007);
		// Both the filling path and the already-filled path reach this unlock.
		GenerateReloadMarker.writeUnlock(mv, className);

		//  	}
		//  IF(STATIC_ACCESSOR != null){
		GenerateByteCode.lineNumber(mv, 50008);
		mv.visitLabel(labelInvoke);
		GenerateByteCode.lineNumber(mv, 50009);
		GenerateReloadMarker.getMethodAccessor(mv, className, methodIndex);
		// If the slot is still null, the original body runs.
		mv.visitJumpInsn(Opcodes.IFNULL, labelTheEnd);
		
		//  	try(){
		GenerateByteCode.lineNumber(mv, 50010);
		mv.visitLabel(labelTryStart);

		//    		return THISBASE_ACCESSOR.invoke(argType0, Object[]{$1, $2})
		GenerateByteCode.lineNumber(mv, 50011);
		GenerateReloadMarker.getMethodAccessor(mv, className, methodIndex);
		// A static call has no receiver, so null stands where the instance version passes the
		// current object; the class literal is this.className.
		mv.visitInsn(Opcodes.ACONST_NULL);
		GenerateReloadMarker.getTargetClass(mv, className);
		mv.visitLdcInsn(Type.getType("L" + this.className + ";"));
		Util.loadArgArray(mv, params, true);		
    	GenerateReloadFacade.invokeInvokeWithParams(mv);
		GenerateByteCode.lineNumber(mv, 50012);
		mv.visitLabel(labelTryEnd);
		GenerateByteCode.lineNumber(mv, 50013);
		// Emits the return instruction matching the descriptor, so the accessor's result ends the
		// call.
		GenerateByteCode.returnType(mv, signature);
		//  	}
		//} } End Wrapper IF,{,} blocks.
		GenerateByteCode.lineNumber(mv, 50014);
		mv.visitLabel(labelTryCatch);
		GenerateByteCode.lineNumber(mv, 50015);
		mv.visitInsn(Opcodes.ATHROW);
		// The lookup under the lock threw: the lock is released and the exception thrown on.
		mv.visitLabel(labelLockCatch);
		GenerateReloadMarker.writeUnlock(mv, className);
		mv.visitInsn(Opcodes.ATHROW);
		GenerateByteCode.lineNumber(mv, 50016);
		mv.visitLabel(labelTheEnd);
		
	}
	
	public void visitMaxs(int stackMax, int localsMax){
		// A fixed floor of 20 with no per-replacement extra: a body needing 5 reports 20, one
		// needing 25 keeps 25.
		super.visitMaxs(Math.max(stackMax, 20), localsMax);
	}
	
	public void visitFieldInsn(int opcode, String owner, String name, String desc){
		// A rewritten field access replaces the original, but unlike the instance version no extra
		// stack is counted.
		if (!FieldUtil.transformFieldInst(transformAdapter, mv, opcode, owner, name, desc)){
			super.visitFieldInsn(opcode, owner, name, desc);
		}
	}
	
	public void visitMethodInsn(int opcode, String owner, String name, String desc) {
		// When Util emits its own code for the call, the original instruction is dropped.
		if (!Util.checkForClassInstructions(mv, opcode, owner, name, desc)){
			super.visitMethodInsn(opcode, owner, name, desc);
		}
	}
	
	public void visitJumpInsn(int opcode, Label label) {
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
