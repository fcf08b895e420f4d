/*
 * Rewrites a constructor so that, once its super or this call has returned, it can build the
 * object through a reloaded version via a cached constructor accessor. The same pass records the
 * simple field stores that follow the super call. The prologue is written straight to the wrapped
 * visitor from onMethodEnter, which AdviceAdapter runs after that call, so the visit overrides
 * below never see it. The overrides watch only the original body: they pair NEW with INVOKESPECIAL
 * to find the super call, then gather instructions into blocks that each end in a PUTFIELD.
 * onMethodExit and visitMaxs hand the blocks and stack limits to the NBTransformAdapter.
 */
package org.netbeans.reload.instrument;

import java.util.List;
import java.util.Set;

import org.netbeans.reload.instrument.generate.GenerateByteCode;
import org.netbeans.reload.instrument.generate.GenerateReloadFacade;
import org.netbeans.reload.instrument.generate.GenerateReloadMarker;
import org.netbeans.reload.instrument.instructions.FieldInstruction;
import org.netbeans.reload.instrument.instructions.Instruction;
import org.netbeans.reload.instrument.instructions.IntInstruction;
import org.netbeans.reload.instrument.instructions.LdcInstruction;
import org.netbeans.reload.instrument.instructions.MethodInstruction;
import org.netbeans.reload.instrument.instructions.MultiANewInstruction;
import org.netbeans.reload.instrument.instructions.TypeInstruction;
import org.netbeans.reload.instrument.instructions.VarInstruction;
import org.netbeans.reload.util.ArrayList;
import org.netbeans.reload.util.HashSet;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

class NBConstructorAdapter extends AdviceAdapter {
	

	/**
	 * The same visitor given to super; writing to it directly bypasses this class's overrides, so
	 * injected code is neither gathered nor treated as a branch or exit.
	 */
	private MethodVisitor mv;
	private String desc;
	/**
	 * Once true, nothing more is gathered; it can arrive true from the caller or be set by any
	 * instruction the blocks cannot hold.
	 */
	private boolean hasParsed; //Until done
	private boolean isAfterSuper = false;
	private List<InstructionBlock> blocks = new ArrayList<InstructionBlock>(32);
	/**
	 * Names already stored by PUTFIELD; a second store to a name ends gathering, so each name
	 * appears in at most one block.
	 */
	private Set<String> fieldNames = new HashSet<String>(32);
	/**
	 * Created at the super call and replaced after each PUTFIELD, so it is non-null whenever
	 * gathering is active.
	 */
	private InstructionBlock currentBlock;
	/**
	 * Cleared only when the constructor delegates to this(...), which stops blocks and limits from
	 * being handed on.
	 */
	private boolean isDone = true;
	private String superName;
	private String className;
	private NBTransformAdapter adapter;
	private int methodIndex;
	private NBTransformAdapter transformAdapter;
	
	/**
	 * NEW instructions whose <init> call is still pending, so argument-building constructor calls
	 * are not mistaken for the super call.
	 */
	private int newCount = 0;
	
	NBConstructorAdapter(MethodVisitor mv, int acc, String name,
			String desc, NBTransformAdapter adapter, String className, 
			String superName, boolean hasParsed, int methodIndex, NBTransformAdapter transformAdapter) {
		super(mv, acc, name, desc);
		this.mv = mv;
		this.desc = desc;
		this.className = className;
		this.hasParsed = hasParsed;
		this.superName = superName;
		this.adapter = adapter;
		this.methodIndex = methodIndex;
		this.transformAdapter = transformAdapter;
	}

	/**
	 * If the static update check is false, the accessor slot methodIndex is filled under a
	 * double-checked lock. If it is then non-null, the accessor builds the object from this, the
	 * target class and the argument array, and the constructor returns. Otherwise control falls
	 * into the original body.
	 */
	protected void onMethodEnter() {
		Type[] params = Type.getArgumentTypes(desc);
		Label labelTryStart = new Label();
		Label labelTryEnd = new Label();
		Label labelTryCatch = new Label();
		Label labelTheEnd = new Label();
		Label labelInvoke = new Label();
		Label labelUnlock = new Label();
		Label labelLocked = new Label();
		Label labelLockCatch = new Label();
		// The first range rethrows anything from the accessor call; the second, typed null,
		// catches everything raised while the lock is held.
		mv.visitTryCatchBlock(labelTryStart, labelTryEnd, labelTryCatch, "java/lang/Throwable");
		mv.visitTryCatchBlock(labelLocked, labelUnlock, labelLockCatch, null);
		
		newLocal(Type.getObjectType("java/lang/Throwable"));
		
		//IF(!UPDATEME(className)){
		GenerateByteCode.lineNumber(mv, 50001);
		GenerateReloadMarker.invokeStaticUpdateMe(mv, className);
		// A non-zero check result skips all injected code.
		mv.visitJumpInsn(Opcodes.IFNE, labelTheEnd);

		GenerateByteCode.lineNumber(mv, 50002);
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		GenerateReloadMarker.invokeNullProxyState(mv, className);
		
		//  	{IF(CONSTRUCTORS.get_ACCESSOR(i)==null){
		GenerateByteCode.lineNumber(mv, 50003);
		GenerateReloadMarker.getConstructorAccessor(mv, className, methodIndex);
		mv.visitJumpInsn(Opcodes.IFNONNULL, labelInvoke);
		
		// 		LOCK(){
		GenerateByteCode.lineNumber(mv, 50004);
		GenerateReloadMarker.writeLock(mv, className);
		mv.visitLabel(labelLocked);
		
		//			IF(CONSTRUCTORS.getAccessor(i)==null){
		GenerateByteCode.lineNumber(mv, 50005);
		GenerateReloadMarker.getConstructorAccessor(mv, className, methodIndex);		
		// Rechecked under the lock because another thread may have filled the slot after the first
		// check.
		mv.visitJumpInsn(Opcodes.IFNONNULL, labelUnlock);

		//				CONSTRUCTORS.putAccessor(i, ReloadFacade.getConAccessorWithParams(c, classArray));
		GenerateByteCode.lineNumber(mv, 50006);
		GenerateReloadMarker.getTargetClass(mv, className);
		Util.loadClassArray(mv, params);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "getConAccessorWithParams", "(Ljava/lang/Class;[Ljava/lang/Class;)Lsun/reflect/ConstructorAccessor;");
		GenerateReloadMarker.putConstructorAccessor(mv, className, methodIndex);
		
		//			}
		GenerateByteCode.lineNumber(mv, 50007);
		mv.visitLabel(labelUnlock);
		
		//		}
		//	UNLOCK()
		GenerateByteCode.lineNumber(mv, 50008);
		// Both the filling path and the already-filled path reach this unlock.
		GenerateReloadMarker.writeUnlock(mv, className);

		//	} else{ // CONSTRUCTORS.getAccessor(i) != null
		GenerateByteCode.lineNumber(mv, 50009);
		mv.visitLabel(labelInvoke);
		GenerateByteCode.lineNumber(mv, 50010);
		
		//	IF(CONSTRUCTORS.getAccessor(i) != null){
		GenerateReloadMarker.getConstructorAccessor(mv, className, methodIndex);
		mv.visitJumpInsn(Opcodes.IFNULL, labelTheEnd);
		
		//  	try(){
		GenerateByteCode.lineNumber(mv, 50011);
		mv.visitLabel(labelTryStart);
		
		// 		CONSTRUCTORS.getAccessor(i).newInstance(c, arg0, .., argN); return;
		GenerateByteCode.lineNumber(mv, 50012);
		GenerateReloadMarker.getConstructorAccessor(mv, className, methodIndex);
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		GenerateReloadMarker.getTargetClass(mv, className);
		Util.loadArgArray(mv, params, false);
		GenerateReloadFacade.invokeInvokeNewConstructor(mv);
		
		GenerateByteCode.lineNumber(mv, 50013);
		mv.visitLabel(labelTryEnd);
		GenerateByteCode.lineNumber(mv, 50014);
		// Returning here skips the original body, since the object was built through the accessor.
		mv.visitInsn(Opcodes.RETURN);
		
		//	} catch(Throwable t){
		//		RAISE t
		GenerateByteCode.lineNumber(mv, 50015);
		mv.visitLabel(labelTryCatch);
		GenerateByteCode.lineNumber(mv, 50016);				
		mv.visitInsn(Opcodes.ATHROW);
		// The lookup under the lock threw: the lock is released and the exception thrown on.
		mv.visitLabel(labelLockCatch);
		GenerateReloadMarker.writeUnlock(mv, className);
		mv.visitInsn(Opcodes.ATHROW);
		
		// }  }}
		GenerateByteCode.lineNumber(mv, 50017);
		mv.visitLabel(labelTheEnd);

	}
	
	/**
	 * AdviceAdapter calls this before each RETURN or ATHROW of the original body, so a list may be
	 * handed over more than once.
	 */
	protected void onMethodExit(int opcode){
		if (isDone && !blocks.isEmpty()){
			adapter.setInstructionBlocks(blocks);
		}
	}
	
	/**
	 * Limits are reported only alongside captured blocks. The stack limit written out has a floor
	 * of 11: a body needing 4 reports 11, one needing 14 keeps 14.
	 */
	public void visitMaxs(int stackMax, int localsMax){
		if (isDone && !blocks.isEmpty()){
			adapter.setMaxInfo(stackMax, localsMax);
		}
		super.visitMaxs(Math.max(stackMax, 11), localsMax);
	}
	/**
	 * Example after super: ALOAD 0, ICONST_5, PUTFIELD a, ALOAD 0, LDC, PUTFIELD b yields two
	 * saved blocks; a later PUTFIELD a ends gathering and keeps both. FieldUtil rewriting is tried
	 * only while gathering; otherwise the instruction passes through unchanged.
	 */
	public void visitFieldInsn(int opcode, String owner, String name, String desc) {
		if (!hasParsed && isAfterSuper){
			if (opcode == Opcodes.PUTFIELD){
				if (fieldNames.contains(name)){
					//Field was used previously, end
					hasParsed = true;
				}
				else{
					fieldNames.add(name);
					if (currentBlock != null) {
						currentBlock.addInstruction(new FieldInstruction(
							Opcodes.PUTFIELD, owner, name, desc));
						// Only a PUTFIELD saves a block, so instructions after the last store are
						// never added to blocks.
						blocks.add(currentBlock);
					}
					currentBlock = new InstructionBlock();
				}				
			}
			else{
				if (currentBlock != null) {
					currentBlock.addInstruction(new FieldInstruction(opcode, owner,
						name, desc));
				}
				else {
					hasParsed = true;
				}
			}
			if (!FieldUtil.transformFieldInst(transformAdapter, mv, opcode, owner, name, desc)){
				super.visitFieldInsn(opcode, owner, name, desc);
			}	
			
		}
		else{
			super.visitFieldInsn(opcode, owner, name, desc);
		}
	}
	/**
	 * Blocks hold no local changes, branches, switches or handlers, so each of these ends
	 * gathering.
	 */
	public void visitIincInsn(int index, int increment) {
		hasParsed = true;
		super.visitIincInsn(index, increment);
		
		
	}
	public void visitInsn(int opcode) {
		if (!hasParsed && isAfterSuper){
			currentBlock.addInstruction(new Instruction(opcode));
		}
		super.visitInsn(opcode);
	}
	public void visitIntInsn(int opcode, int operand) {
		if (!hasParsed && isAfterSuper){
			currentBlock.addInstruction(new IntInstruction(opcode, operand));
		}
		
		super.visitIntInsn(opcode, operand);
	}

	public void visitJumpInsn(int opcode, Label label) {
		hasParsed = true;
		super.visitJumpInsn(opcode, label);

	}
	public void visitLdcInsn(Object cst) {
		if (!hasParsed && isAfterSuper){
			currentBlock.addInstruction(new LdcInstruction(cst));
		}
		super.visitLdcInsn(cst);
	}
	public void visitLocalVariable(String name, String desc, String signature,
			Label start, Label end, int index) {
		//TODO if we ever "hasParsed", these arent needed.
		super.visitLocalVariable(name, desc, signature, start, end, index);
	}
	public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
		hasParsed = true;
		super.visitLookupSwitchInsn(dflt, keys, labels);
	}
	/**
	 * Before the super call, an INVOKESPECIAL <init> consumes one pending NEW, or is itself the
	 * delegating call if none is pending. Example: super(new Foo()) gives NEW Foo (count 1),
	 * Foo.<init> (count 0), then the superclass <init>, which starts gathering.
	 */
	public void visitMethodInsn(int opcode, String owner, String name, String desc) {
		if (!hasParsed){
			if (isAfterSuper){
				currentBlock.addInstruction(new MethodInstruction(opcode, owner, name, desc));
			}
			else{
				if (opcode == Opcodes.INVOKESPECIAL && "<init>".equals(name)){
					if (newCount > 0){
						newCount--;
					}
					else{
						if (owner.equals(className)){//this(...) other constructor; - may have some "new" instructions.
							hasParsed = true;
							isDone = false; 
						}
						else if (owner.equals(superName)){
							isAfterSuper = true;
							currentBlock = new InstructionBlock();
						}
					}
				}
			}
		}
		super.visitMethodInsn(opcode, owner, name, desc);
	}
	public void visitMultiANewArrayInsn(String desc, int dims) {
		if (!hasParsed && isAfterSuper){
			currentBlock.addInstruction(new MultiANewInstruction(desc, dims));
		}
		super.visitMultiANewArrayInsn(desc, dims);
	}
	public void visitTableSwitchInsn(int min, int max, Label dflt,
			Label[] labels) {
		hasParsed = true;
		super.visitTableSwitchInsn(min, max, dflt, labels);
	}
	public void visitTryCatchBlock(Label start, Label end, Label handler,
			String type) {
		hasParsed = true;
		super.visitTryCatchBlock(start, end, handler, type);
	}
	public void visitTypeInsn(int opcode, String type) {
		if (!hasParsed && isAfterSuper){
			currentBlock.addInstruction(new TypeInstruction(opcode, type));
		}
		else if (opcode == Opcodes.NEW){
			newCount++;
		}
		super.visitTypeInsn(opcode, type);
	}
	public void visitVarInsn(int opcode, int var) {
		if (!hasParsed && isAfterSuper){
			// Only loading this is kept; any other local access ends gathering.
			if (opcode == Opcodes.ALOAD && var == 0){
				currentBlock.addInstruction(new VarInstruction(opcode, var));
			}
			else {
				hasParsed = true;
			}
				
		}
		super.visitVarInsn(opcode, var);
	}
	

}
