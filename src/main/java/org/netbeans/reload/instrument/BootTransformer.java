package org.netbeans.reload.instrument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Singleton agent transformer that registers every class it rewrites as a boot class and keeps
 * that class's fields and superclass name.
 */
public class BootTransformer implements ClassFileTransformer {

    private static final BootTransformer instance = new BootTransformer();

    public static BootTransformer getInstance() {
        return instance;
    }

    public static class FieldInfo {
        public final String name;
        public final String signature;
        public final int access;
        public final String className;

        FieldInfo(String className, String name, String signature, int access) {
            this.className = className;
            this.name = name;
            this.signature = signature;
            this.access = access;
        }
    }

    /**
     * Returns the number of registered boot classes.
     * @return count of registered boot classes
     */
    public synchronized int getClassCount() {
        return cache.size();
    }
    // Classes load on several threads at once: the registry is used under this object's lock.
    private HashMap<String, String> superCache = new HashMap<String, String>();
    private HashMap<String, ArrayList<FieldInfo>> cache = new HashMap<String, ArrayList<FieldInfo>>();

    /**
     * Returns a copy of the class's own fields followed by the fields of each registered
     * superclass; null if the class is not registered.
     */
    public synchronized ArrayList<FieldInfo> getFields(String bootClassName) {
        ArrayList<FieldInfo> list = getFieldsInternal(bootClassName);
        
        if (list!=null) {
            list = new ArrayList<FieldInfo>(list);

            // Stops when no superclass is recorded or when a class is recorded as its own
            // superclass, which prevents an endless loop.
            do {
                bootClassName = getSuperClass(bootClassName);
                if (bootClassName==null)
                    break;
                ArrayList<FieldInfo> l = getFieldsInternal(bootClassName);
                if (l!=null)
                    list.addAll(l);
            } while (!bootClassName.equals(getSuperClass(bootClassName)));

        }
        
        return list;
    }

    private BootTransformer() {        
    }    

    public byte[] transform(ClassLoader loader,
            String className,
            Class redefiningClass,
            ProtectionDomain domain, byte[] bytes) throws IllegalClassFormatException {
        
        // These prefixes are returned unchanged, so the reload runtime and ASM are never
        // rewritten.
        if (className.startsWith("org/netbeans/core/startup/reload/")) {
            return bytes;
        }
        
        if (className.startsWith("org/netbeans/reload/")) {
            return bytes;
        }  
        
        if (className.startsWith("org/objectweb/asm")) {
            return bytes;
        }
        
        // ASM 3 predates Java 8 and cannot read many newer class files: the JDK's own are
        // registered from their Class when isBootClass is asked about them, other newer ones are
        // only read for the registry of boot classes, superclasses and fields
        boolean newer = isNewer(bytes);
        if (newer && (loader == null || loader == ClassLoader.getPlatformClassLoader())) {
            return null;
        }

        // Registration happens before the class is read, so addField calls made while visiting
        // find a list.
        registerBootClass(className);

        ClassReader cr = new ClassReader(bytes);
        // Flag 0 means ASM computes neither frames nor maxs, so adapters must adjust maxStack
        // themselves.
        ClassWriter cw = new ClassWriter(cr, 0);
        int flags = newer ? ClassReader.SKIP_CODE : 0;

        // Field and ReflectionFactory get dedicated adapters; every other class goes through
        // BootClassAdapter.
        if (className.equals("java/lang/reflect/Field")) {
            ClassAdapter ca = new JavaLangReflectFieldClassAdapter(this, className, cw);
            cr.accept(ca, flags);
        } else if (className.equals("sun/reflect/ReflectionFactory")) {
            ClassAdapter ca = new JavaReflectReflectionFactoryClassAdapter(this, className, cw);
            cr.accept(ca, flags);
        } else {
            ClassAdapter ca = new BootClassAdapter(this, className, cw);
            cr.accept(ca, flags);            
        }

        // newer class files are kept as they are (null: not even an unchanged copy, which would
        // count as a transform of their module by the agent)
        if (newer) {
            return null;
        }
        
        String findClass = "java/net/InetAddress";

        if (className.equals(findClass)) {
            System.out.println("Boot found "+findClass+" class!!!");
             findClass = findClass.replaceAll("[$/]", "_");
             try {
                 File file =   new File("C://inst/"+findClass+"_INSTR.class");
                 FileOutputStream fos = new FileOutputStream(file);
                 fos.write(cw.toByteArray());
                 fos.close();

                  File file2 =   new File("C://inst/"+findClass+".class");
                 FileOutputStream fos2 = new FileOutputStream(file2);
                 fos2.write(bytes);
                 fos2.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        
        return cw.toByteArray(); 
    }

    /**
     * Accepts either dotted or slash-separated names; all map keys use the slash form.
     */
    private String convertClassName(String className) {
        if (className==null)
            return null;

        return className.replace('.', '/');
    }

    synchronized void addSuperClass(String className, String superClassName) {
        superCache.put(convertClassName(className), convertClassName(superClassName));
    }

    synchronized String getSuperClass(String className) {
        return superCache.get(convertClassName(className));
    }

    /** True for class files newer than Java 7, read off their version without ASM. */
    static boolean isNewer(byte[] bytes) {
        return ((bytes[6] & 0xff) << 8 | (bytes[7] & 0xff)) > Opcodes.V1_7;
    }

    private synchronized void registerBootClass(String className) {
        className =convertClassName(className);
        
        // Registering a class again, when it is transformed again, starts its field list anew.
        cache.put(className, new ArrayList<FieldInfo>());
    }

    /**
     * A JDK class is a boot class whether it is loaded yet or not: the platform class loader finds
     * it, and it is registered with its superclasses and declared fields from its Class.
     */
    private boolean registerPlatformClass(String className) {
        try {
            Class c = Class.forName(className.replace('/', '.'), false, ClassLoader.getPlatformClassLoader());
            for (; c != null && !cache.containsKey(convertClassName(c.getName())); c = c.getSuperclass()) {
                registerBootClass(c.getName());
                addSuperClass(c.getName(), c.getSuperclass() == null ? null : c.getSuperclass().getName());
                for (Field field : c.getDeclaredFields()) {
                    addField(c.getName(), field.getName(), field.getModifiers(), Type.getDescriptor(field.getType()));
                }
            }
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (LinkageError e) {
            return false;
        }
    }

    public boolean isBootClass(Class clazz) {
        return isBootClass(clazz.getName());
    }

    /**
     * True when the boot pass failed: java.lang.Object, loaded before any agent, is not
     * registered.
     */
    boolean testBootClasses() {
        return !isBootClass("java/lang/Object");
    }

    synchronized boolean isBootClass(String className) {
        return cache.containsKey(convertClassName(className)) || registerPlatformClass(className);
    }

    private synchronized ArrayList<FieldInfo> getFieldsInternal(String className) {      
        return cache.get(convertClassName(className));
    }

    /**
     * adds field to class's field collection
     * @param className class name
     * @param name field name
     * @param access field access modifiers
     * @param desc field description
     */
    synchronized void addField(String className, String name, int access, String desc) {
        // The class must be registered first, or list is null and add throws.
        ArrayList<FieldInfo> list = getFieldsInternal(className);
        list.add(new FieldInfo(convertClassName(className), name, desc, access));
    }
}
