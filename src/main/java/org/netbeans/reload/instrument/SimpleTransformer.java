/*
 * Rewrites each loaded class's bytecode with an ASM class adapter picked by the class name and its
 * class loader. Classes in the agent's own packages and a few library packages pass through
 * unchanged, and class files that BootTransformer.isNewer accepts are delegated to
 * BootTransformer. The original and the rewritten bytes both go to PreMain.outputClassFile, which
 * writes them only when debugging is configured. While a class is being rewritten its name sits in
 * a synchronized map.
 */
package org.netbeans.reload.instrument;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Map;

import org.netbeans.reload.util.Collections;
import org.netbeans.reload.util.HashMap;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

class SimpleTransformer implements ClassFileTransformer
{
	// classes load on several threads at once
	private Map<String, String> map = Collections.synchronizedMap(new HashMap<String, String>());

	public byte[] transform(
			final ClassLoader loader,
			final String className,
			Class redefiningClass,
			final ProtectionDomain domain,
            final byte[] bytes) throws IllegalClassFormatException
    {
        // These classes come back byte for byte; this includes this package, the rest of
        // org/netbeans/reload/, and the ASM classes the transformation itself runs on.
        if (className.startsWith("org/netbeans/core/startup/reload/") ||
			className.startsWith("org/netbeans/reload/") ||
			className.startsWith("sun/reflect/") ||
			className.startsWith("com/sun/jna/") ||
			className.startsWith("org/objectweb/asm"))
		{
			return bytes;
		}

		// ASM 3 predates Java 8: newer class files (the JDK's own) stay as they are and count as boot classes
		if (BootTransformer.isNewer(bytes))
		{
			return BootTransformer.getInstance().transform(loader, className, redefiningClass, domain, bytes);
		}

		// The entry is removed only after accept succeeds, so a class whose rewrite throws keeps
		// its name in the map.
		map.put(className, className);

		ClassReader cr = new ClassReader(bytes);
		// Flags 0 means the writer computes neither max stack nor frames, so the adapters must
		// state their own limits.
		ClassWriter cw = new ClassWriter(cr, 0);
		ClassAdapter ca = null;
		String classType = "unknown";

		PreMain.outputClassFile(className, classType, bytes, false);

		if (className.startsWith("$Proxy"))
		{
			ca = new ProxyClassAdapter(cw); classType="proxy";
		}
		else if (loader!=null && loader.getClass().getName().equals("org.netbeans.StandardModule$OneModuleClassLoader"))
		{
			ca = new NBTransformAdapter(cw, className); classType="nb";
		}
		else
		{
			ca = new TransformAdapter(cw, className); classType="simple";
		}

		try
		{
			// SKIP_FRAMES drops the stack map frames of the input; with writer flags 0 none are
			// written back.
			cr.accept(ca, ClassReader.SKIP_FRAMES);

			map.remove(className);
		}
		catch (Throwable e)
		{
			System.out.printf("[ERROR] %s in %s\n", e.toString(),  className);

			// Under the ClassFileTransformer contract, the JVM keeps loading the class as if this
			// transformer had returned null.
			throw new IllegalClassFormatException();
		}

		byte[] transformed = cw.toByteArray();

		PreMain.outputClassFile(className, classType, transformed, true);

        return transformed;
	}
}
