package org.netbeans.reload.instrument;

import org.netbeans.reload.instrument.generate.GenerateByteCode;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Puts explicit monitor enter and exit around a synchronized method body when sync is enabled;
 * otherwise it adds nothing.
 */
class SynchronizedMethodAdapter extends AdviceAdapter
{
	private final boolean isSynchronized, isStatic;
	private final String className, methodName;
	private final boolean bootClass;
	private final Label bodyStart = new Label();

	public SynchronizedMethodAdapter(String className,
									 int access, String name, String signature, MethodVisitor adapter, boolean bootClass)
	{
		super(adapter, access, name, signature);

		isStatic = AccessUtil.isStatic(access);
		isSynchronized = AccessUtil.is(access, ACC_SYNCHRONIZED) && PreMain.isSynchronizationEnabled();

		this.className = className;
		methodName = name;

		this.bootClass = bootClass;
	}

	private void insertMonitor(boolean enter)
	{
		if (isSynchronized)
		{
			// Marker line numbers tag the inserted monitor code in stack traces.
			GenerateByteCode.lineNumber(mv, enter?52000:52001);

			if (isStatic)
			{
				// Static methods lock the Class object; instance methods lock this.
				mv.visitLdcInsn(Type.getType("L" + className + ";"));
			}
			else
			{
				mv.visitVarInsn(ALOAD, 0);
			}

			mv.visitInsn(enter?MONITORENTER:MONITOREXIT);

			GenerateByteCode.lineNumber(mv, enter?52100:52101);
		}
	}

	@Override
	protected void onMethodEnter()
	{
		super.onMethodEnter();

		insertMonitor(true);
		mv.visitLabel(bodyStart);
	}

	@Override
	protected void onMethodExit(int opcode)
	{
		// The exit monitor is emitted before each return emitted by the parent class; an exception
		// that leaves the method, thrown here or by a callee, exits it in the handler below.
		if (opcode != ATHROW)
		{
			insertMonitor(false);
		}

		super.onMethodExit(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals)
	{
		if (isSynchronized)
		{
			// As the VM does for a synchronized method: a handler over the body, visited last so
			// that it is the outermost, releases the monitor and throws the exception on.
			Label handler = new Label();
			mv.visitTryCatchBlock(bodyStart, handler, handler, null);
			mv.visitLabel(handler);
			insertMonitor(false);
			mv.visitInsn(ATHROW);
			// the exception and the monitor's object
			maxStack = Math.max(maxStack, 2);
		}

		super.visitMaxs(maxStack, maxLocals);
	}
}
