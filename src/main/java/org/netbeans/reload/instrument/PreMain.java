package org.netbeans.reload.instrument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;

import org.netbeans.reload.util.ArrayList;
import org.netbeans.reload.util.HashMap;

/**
 * Java agent entry point; all state is static and set once by parseArguments before any
 * transformer is registered.
 */
public class PreMain {

	private static final String SVN_REVISION = "$Rev: 286 $ ";

	private static boolean isDebug = false;
	private static String debugPath = "./";
	private static HashMap<String, String> debugClasses = null;
	private static ArrayList<String> debugPatterns = null;

	private static boolean bootBuild = false;
	private static boolean syncEnabled = false;

	static boolean isSynchronizationEnabled()
	{
		return syncEnabled;
	}

    /**
     * Retransformation support is the one capability the boot pass relies on; any failure while
     * probing it counts as absent.
     */
    private static boolean isMinimumFeaturePresent(Instrumentation instrumentation)
    {
        try {
            return instrumentation.isRetransformClassesSupported();
        } catch (Throwable e) {
            return false;
        }
    }

	/**
	 * <p>premain entry point into the dynamic-update instrumentation engine.</p>
	 *
	 * <p>First it is determined, whether the current enviroment follows the minimum
	 * requirement (class retransformation support).</p>
	 *
	 * <p>Next, the {@link BootTransformer} is registered and the method iterates over
	 * all classes previously loaded into the virtual machine and retransforms them.
	 * This pass is repeated three times; if the boot classes fail their test, or an
	 * exception is thrown during retransformation, the virtual machine is exited.</p>
	 *
	 * <p>After successfully transforming all classes, the method removes the boot
	 * transformer, registers the default SimpleTransformer and prefixes each native
	 * method with the prefix <code>reload$$native$</code></p>
	 *
	 * @param agentArguments agent argument string
	 * @param instrumentation java.lang.instrument.Instrumentation main interface
	 */
	public static void premain(String agentArguments, Instrumentation instrumentation)
	{
        if (!isMinimumFeaturePresent(instrumentation))
        {
            System.out.println("ERROR: Dynamic Update requires at least Java 6!");
            System.out.println("Please visit http://java.com/ or http://java.sun.com/javase/downloads/ to get the latest version.");
            System.out.println("\nDynamic Update has NOT been enabled!");

            return;
        }

        // Must run before the transformers are created, because transformers read the sync and
        // boot-build flags while visiting classes.
        parseArguments(agentArguments);
		System.out.println("Initializing instrumentation: " + SVN_REVISION + agentArguments);

		if (PreMain.isBootBuild())
		{
			System.out.println(" - Building boot class replacements!");
		}

		if (PreMain.isSynchronizationEnabled())
		{
			System.out.println(" - Synchronization transformations enabled!");
		}

		BootTransformer transformer = BootTransformer.getInstance();
		SimpleTransformer simple = new SimpleTransformer();

		// Registered as retransform-capable so classes that are already loaded can be passed
		// through it again.
		instrumentation.addTransformer(transformer, true);

		System.out.println("Instrumenting Boot Classes");

		try
		{
			// Up to three retransform passes; any pass whose boot-class test fails ends the VM.
			for (int i = 0; i < 3; i++)
			{
				for (Class c : instrumentation.getAllLoadedClasses())
				{
					// Arrays, interfaces, boot classes and the agent's own classes are not
					// retransformed.
					if (transformer.isBootClass(c.getName()) == false &&
						c.isArray() == false &&
						c.isInterface() == false &&
						c.getName().startsWith("org.netbeans.reload") == false)
					{
						try
						{
							// Retransformation may fail for single classes; those are reported and skipped
							instrumentation.retransformClasses(c);
						}
						catch (Throwable t)
						{
							System.out.println("Transformation error: " + c.getName());
						}
					}
				}

				// Gives other threads a chance to run between passes.
				Thread.yield();

				if (transformer.testBootClasses())
				{
					System.out.println("Failed transforming boot-classes, exiting!");
					System.exit(1);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("Caught exception during retransformation, aborting.");
			e.printStackTrace();

			System.exit(1);
		}

		// Replaces the boot transformer with the simple one, which is not retransform-capable and
		// so sees only later loads.
		instrumentation.removeTransformer(transformer);
		instrumentation.addTransformer(simple);
		// The prefix must match the name generateNativeWrapper gives the renamed native methods,
		// or native binding of those methods fails.
		instrumentation.setNativeMethodPrefix(simple, "reload$$native$");

		System.out.println("Done, continuing starting application...");
	}

	/**
	 * Any non-blank argument turns on debug mode, even one holding only BUILDBOOT or sync=.
	 * Entries are split on ';', and unknown entries are ignored. For example
	 * "sync=on;start=com.foo" enables sync and dumps classes under com/foo.
	 */
	private static void parseArguments(String argument)
	{
		isDebug = (argument != null && argument.trim().length()>0);

		if (isDebug == false)
			return;

		debugClasses = new HashMap<String, String>();
		debugPatterns = new ArrayList<String>();

		for (String arg : argument.split(";"))
		{
			if (arg.equals("BUILDBOOT"))
			{
				bootBuild = true;
			}
			else if (arg.startsWith("sync="))
			{
				String val = arg.substring(5).toLowerCase();

				syncEnabled = (val.equals("true") || val.equals("on") || val.equals("enabled") || val.equals("1"));
			}
			else if (arg.startsWith("path="))
			{
				debugPath = arg.substring(5);
			}
			else if (arg.startsWith("start="))
			{
				// Dots become slashes because class names reach the transformer in internal form,
				// for example com/foo/Bar.
				debugPatterns.add(arg.substring(6).replace('.', '/'));
			}
			else if (arg.startsWith("class="))
			{
				debugClasses.put(arg.substring(6).replace('.', '/'), "");
			}
		}
	}

	/**
	 * Writes class bytes under debugPath, in instrumented/ or original/, when the name matches a
	 * class= entry exactly or starts with a start= prefix.
	 */
	static void outputClassFile(String className, String classType, byte[] bytes, boolean transformed)
	{
		if (isDebug == false)
			return;

		boolean found = false;

		if (debugClasses.containsKey(className))
		{
			found = true;
		}
		else
		{
			int count = debugPatterns.size();

			for (int i = 0; i < count; i++)
			{
				if (className.startsWith(debugPatterns.get(i)))
				{
					found = true;
					break;
				}
			}
		}

		if (found == false)
			return;

		System.out.println("Writing class file information for [" + classType + "]: " + className);

		try
		{
			// The package folder; a class in the default package has no '/' and goes in the top one.
			File f = new File(debugPath + (transformed?"instrumented/":"original/") + className.substring(0, className.lastIndexOf('/') + 1));
			f.mkdirs();

			f = new File(debugPath + (transformed?"instrumented/":"original/") + className + ".class");
			FileOutputStream fos = new FileOutputStream(f);
			try
			{
				fos.write(bytes);
			}
			finally
			{
				fos.close();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	static boolean isBootBuild()
	{
		return bootBuild;
	}
}
