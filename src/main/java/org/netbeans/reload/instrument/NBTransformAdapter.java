/*
 * Rewrites a class, as an ASM class adapter, so that its instances can be forwarded to reloaded
 * versions of it: it adds the Reload$Marker interface, wraps each method that has a body in an
 * adapter chosen by its kind and access, and hands each declared field to generators of accessor
 * methods. visitMethod and visitField record what later steps need: the counts of delegating
 * methods and constructors (which also name the reload$maN and reload$conN fields), whether a
 * static initializer or a reload$$init already exists, and the declared fields.
 * setInstructionBlocks and setMaxInfo store constructor code and sizes that generateInitMethod
 * replays into reload$$init. visitEnd, which ASM calls last, uses all of this collected state to
 * generate the synthetic reload methods, the shared static and per-instance fields, and a static
 * initializer if the class had none.
 */
package org.netbeans.reload.instrument;

import java.util.List;
import java.util.Map;

import org.netbeans.reload.instrument.field.InstanceFieldUtil;
import org.netbeans.reload.instrument.field.StaticFieldUtil;
import org.netbeans.reload.instrument.generate.GenerateByteCode;
import org.netbeans.reload.instrument.generate.GenerateReloadMarker;
import org.netbeans.reload.instrument.instructions.IInstruction;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/**
 * Holds per-class state between the visit callbacks, so one instance must be used for exactly one
 * class; the counters only ever grow, and the values they hold at visitEnd decide how many
 * accessor fields get nulled.
 */
class NBTransformAdapter extends AbstractTransformClassAdapter {
    
    /**
     * Becomes true on the first setInstructionBlocks call; each NBConstructorAdapter created
     * afterwards receives the current value.
     */
    private boolean hasParsedConstructor;
    /**
     * Instruction blocks replayed into reload$$init; while null, that method only makes the
     * optional super call and registers the instance.
     */
    private List<InstructionBlock> blocks;
    /**
     * True when the class already declares reload$$init; visitEnd then skips generating the whole
     * set of reload methods, although it still adds the synthetic fields.
     */
    private boolean reloadMethodCreated;
    /**
     * Sizes reported through setMaxInfo; generateInitMethod raises each to at least 2, because its
     * own registration code needs two stack slots.
     */
    private int stackMax;
    private int localsMax;
    /**
     * Set when a <clinit> is visited; without one, visitEnd adds a generated static initializer.
     */
    private boolean isClassInitSeen;
    /**
     * One-based suffix of the most recent reload$maN field; for example the third public or
     * protected method gets reload$ma3, and at visitEnd the value 3 makes the null-accessor method
     * clear reload$ma1 to reload$ma3.
     */
    private int numberOfDelegatingMethods;
    /**
     * Same scheme for constructors and their reload$conN fields; the index is also handed to each
     * NBConstructorAdapter.
     */
    private int numberOfDelegatingConstructors;
    
    
    
    NBTransformAdapter(ClassVisitor cv, String className) {
        super(cv, className);
    }
    
    /**
     * Copies the interfaces into an array one slot longer and appends Reload$Marker, so a class
     * implementing [A] ends up implementing [A, Reload$Marker]. Versions below 1.5 are raised to
     * V1_5 because the generated code loads Class constants with LDC, which older class file
     * versions do not allow.
     */
    public void visit(int version, int access, String name, String signature, 
            String superName, String[] interfaces) {
        String[] newInterfaces = new String[interfaces.length + 1];
        for (int i = 0; i < interfaces.length; i++) {
            newInterfaces[i] = interfaces[i];
        }
        newInterfaces[interfaces.length] = "org/netbeans/reload/Reload$Marker";
        if (version < V1_5) {
            super.visit(V1_5, access, name, signature, superName, newInterfaces);
        } else {
            super.visit(version, access, name, signature, superName, newInterfaces);
        }
    }
    
    /**
     * Flags this class as inner when an InnerClasses entry names the class itself rather than one
     * of its members; ClassReader reports inner classes before methods, so the flag is already set
     * when NBMethodAdapter receives it.
     */
    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        super.visitInnerClass(name, outerName, innerName, access);
        if (getClassName().equals(name)) {
            isInnerClass = true;
        }
    }
    
    
    /**
     * Chooses one adapter per method, and the order of the tests matters: private and
     * package-private methods are caught before the static test, so only public and protected
     * methods get a delegation field and a delegating adapter. Every adapted method is finally
     * wrapped in an AnalyzeWrapper that sees the code first.
     */
    @Override
    public MethodVisitor visitMethod(int access, String name, String signature, String genericSignature, 
            String[] exceptions) {
        // Interface, native and abstract methods have no body to instrument and go straight to the
        // next visitor.
        if (isInterface || AccessUtil.isNative(access) || AccessUtil.is(access,ACC_ABSTRACT) ) {
            return super.visitMethod(access, name, signature, genericSignature, exceptions);
        }
        // With synchronization enabled, instance methods lose the synchronized modifier; the
        // SynchronizedMethodAdapter enters and exits the substitute monitor instead.
        boolean synchronize = PreMain.isSynchronizationEnabled() && AccessUtil.is(access, ACC_SYNCHRONIZED) && !AccessUtil.isStatic(access);
        // Only the written method loses ACC_SYNCHRONIZED; the adapters below still receive the
        // original access, so SynchronizedMethodAdapter knows the method was synchronized.
        MethodVisitor mv = super.visitMethod(synchronize ? AccessUtil.unsetAccess(access, ACC_SYNCHRONIZED) : access,
                name, signature, genericSignature, exceptions);
        MethodVisitor adapter = null;
        // An existing reload$$init is copied through unchanged and without analysis; the flag
        // later stops visitEnd from generating a second copy.
        if (name.equals("reload$$init")) {
            reloadMethodCreated = true;
            return mv;
        }
        if (name.equals("<clinit>")) {
            isClassInitSeen = true;
            adapter = new NBClassInitAdapter(mv, access, name, signature, getClassName(), this);
        } else if (name.equals("<init>")) {
            // The counter goes up before the adapter is built, so the adapter and its reload$conN
            // field share the same one-based index. The field is written straight to cv, so this
            // adapter's visitField never sees it and no accessors are generated for it.
            numberOfDelegatingConstructors++;
            adapter = new NBConstructorAdapter(mv, access, name, signature, this, getClassName(),
                            getSuperName(), hasParsedConstructor, numberOfDelegatingConstructors, this);
            FieldVisitor fv = cv.visitField(ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC, "reload$con" + numberOfDelegatingConstructors, 
                    "Lsun/reflect/ConstructorAccessor;", null, null);
            fv.visitEnd();
        } else if (AccessUtil.isPrivate(access)) {
            adapter = new DefaultMethodAdapter(mv, access, name, signature, this);
        } else if (!(AccessUtil.isPublic(access) || AccessUtil.isProtected(access))) {
            adapter = new DefaultMethodAdapter(mv, access, name, signature, this);
        } else if (AccessUtil.isStatic(access)) {
            numberOfDelegatingMethods++;
            FieldVisitor fv = cv.visitField(ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC, "reload$ma" + numberOfDelegatingMethods, 
                    "Lsun/reflect/MethodAccessor;", null, null);
            fv.visitEnd();
            adapter = new NBStaticMethodAdapter(mv, access, name, signature, getClassName(), 
                    numberOfDelegatingMethods, this);
        } else {
            // Public or protected instance methods follow the same numbering as static ones, so
            // both kinds share one reload$maN sequence.
            numberOfDelegatingMethods++;
            FieldVisitor fv = cv.visitField(ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC, "reload$ma" + numberOfDelegatingMethods, 
                    "Lsun/reflect/MethodAccessor;", null, null);
            fv.visitEnd();
            adapter = new NBMethodAdapter(this, mv, access, name, signature, getClassName(), isInnerClass, numberOfDelegatingMethods);
        }
        // Wrapping the chosen adapter puts the monitor handling in front of it in the chain.
        if (synchronize) {
            adapter = new SynchronizedMethodAdapter(getClassName(), access, name, signature, adapter, false);
        }
        //visit analyzer and then adapter
        return new AnalyzeWrapper(getClassName(), access, name, signature, adapter);
    }
    
    private void generateHasInstanceState() {
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "reload$hasInstanceState", "()Z", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, getClassName(), "reload$hasInstanceState", "Z");
        mv.visitInsn(IRETURN);
        mv.visitMaxs(1,1);
        mv.visitEnd();
        
    }
    
    
    /**
     * Builds reload$$init in three steps: an optional super.reload$$init call, the replayed
     * constructor blocks, and registration of the instance with ReloadFacade. Registration happens
     * only when the object's runtime class name matches this class name, so when a subclass's
     * reload$$init runs this one through the super call, only the most derived level registers the
     * object.
     */
    private void generateInitMethod() {
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "reload$$init", "()V", null, null);
        mv.visitCode();
        Label labelAfterSuperCall = new Label();
        // Loads Marker.class and the superclass; isAssignableFrom is true only when the superclass
        // implements Marker, meaning it was instrumented too and has a reload$$init of its own.
        mv.visitLdcInsn(Type.getType("Lorg/netbeans/reload/Reload$Marker;"));
        mv.visitLdcInsn(Type.getType("L" + getSuperName() + ";"));
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "isAssignableFrom", "(Ljava/lang/Class;)Z");
        // skip the super call unless the superclass is a Marker too
        mv.visitJumpInsn(IFEQ, labelAfterSuperCall);
        // this is the super.reload$$init() call
        mv.visitVarInsn(ALOAD, 0);
        // INVOKESPECIAL runs exactly the superclass version, not this class's override of it.
        mv.visitMethodInsn(INVOKESPECIAL, getSuperName(), "reload$$init", "()V");
        mv.visitLabel(labelAfterSuperCall);
        // add all the code that previously (pre instrumentation) was in the default ctor for this class.
        if (blocks != null) {
            // Replays the blocks in list order, and the instructions inside each block in order,
            // directly into the new method.
            for (InstructionBlock block : blocks) {
                for (IInstruction instruction : block.getInstructions()) {
                    instruction.visitInstruction(mv);
                }
            }
        }
        // register this object as an active instance only if its class name is the name of this class
        mv.visitVarInsn(ALOAD, 0);
        // Compares the runtime class name with this class's name; if the two name references
        // differ, control jumps to the return and the instance is not registered.
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;");
        mv.visitLdcInsn(Type.getType("L" + getClassName() + ";"));
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;");
        Label labelReturn = new Label();
        mv.visitJumpInsn(IF_ACMPNE, labelReturn);
        // Stack is the object's class loader and then this, matching the (ClassLoader, Object)
        // descriptor of addActiveInstance.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;");
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "addActiveInstance",
                "(Ljava/lang/ClassLoader;Ljava/lang/Object;)V");
        mv.visitLabel(labelReturn);
        mv.visitInsn(RETURN);
        // The floor of 2 covers the two names compared and the two arguments of addActiveInstance,
        // even when no blocks were replayed and nothing was reported through setMaxInfo.
        mv.visitMaxs(Math.max(stackMax, 2), Math.max(localsMax, 2));
        mv.visitEnd();
    }
    
    /**
     * Handles only fields the class declares; the synthetic fields this adapter adds go straight
     * to cv and never reach here. The field itself is passed on unchanged after its accessors are
     * generated.
     */
    @Override
    public FieldVisitor visitField(int access, String name, String type, String signature, Object value) {
        // Static fields get static accessors built through the static state visitor. Both kinds
        // are recorded with addFieldAccess, keyed by name and descriptor, before their accessors
        // are generated.
        addFieldAccess(name, type, access);
        if (AccessUtil.isStatic(access)) {
            StaticFieldUtil.generateMethods(cv, getClassName(), access, name, type, getStaticStateMethodVisitor());
        } else {
            InstanceFieldUtil.generateMethods(cv, getClassName(), getClassName(), access, name, type, this);
        }
        return super.visitField(access, name, type, signature, value);
    }
    
    /**
     * Runs after every field and method has been visited, so the counters and the recorded field
     * set are final here, and the generated methods cover all reload$maN and reload$conN fields.
     * Interfaces skip the generation step but still reach FieldUtil.visitEnd.
     */
    public void visitEnd() {
        //if we are an interface. we are not generating anything just call super
        if (!isInterface) {
            FieldVisitor fv;
            if (!reloadMethodCreated) {
                generateInitMethod();
                generateUpdateMeMethod();
                generateReloadModuleGetter();
                generateReloadTargetModuleGetter();
                generateCurrentGetter();
                generateCurrentSetter();
                generateNullAccessors();
                generateNullConstructorAccessors();
                generateHashCodeMethods();
                generateStaticUpdateMeMethod();
                generateHasMethod();
                // The three state methods are generated here, rather than earlier, because they
                // iterate getFieldAccess, which holds every declared field only after all
                // visitField calls.
                generateStateMethod("reload$$hasState", "(Ljava/lang/String;Ljava/lang/String;)Z");
                generateStateMethod("reload$$clearState", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;");
                generateStateMethod("reload$$setState", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V");
            }
            // Public static fields whose names and types come from GenerateReloadMarker;
            // reload$$methodSet is the set that reload$$hasMethod consults.
            fv = cv.visitField(ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC, GenerateReloadMarker.FIELD_lock_NAME,
                    GenerateReloadMarker.FIELD_lock_SIGNATURE, null, null);
            fv.visitEnd();
            fv = cv.visitField(ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC, GenerateReloadMarker.FIELD_methodSet_NAME,
                    GenerateReloadMarker.FIELD_methodSet_SIGNATURE, null, null);
            fv.visitEnd();
            fv = cv.visitField(ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC, 
                    "reload$$rm", "Lorg/netbeans/reload/ReloadModule;", null, null);
            fv.visitEnd();
            fv = cv.visitField(ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC, 
                    "reload$$rmTarget", "Lorg/netbeans/reload/ReloadModule;", null, null);
            fv.visitEnd();
            // Per-instance link to the replacement object; reload$$updateMe refills it whenever it
            // is not an instance of the current target class.
            fv = cv.visitField(ACC_PRIVATE | ACC_SYNTHETIC, "reload$current", "Lorg/netbeans/reload/Reload$Marker;", null, null);
            fv.visitEnd();
            fv = cv.visitField(ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC, "reload$targetClass", "Ljava/lang/Class;", null, null);
            fv.visitEnd();
            // Per-instance hash storage; an identity hash value of 0 in reload$$identityHashCode
            // means it has not been computed yet.
            fv = cv.visitField(ACC_PRIVATE | ACC_SYNTHETIC, "reload$$hashCode", "I", null, null);
            fv.visitEnd();
            fv = cv.visitField(ACC_PRIVATE | ACC_SYNTHETIC, "reload$$identityHashCode", "I", null, null);
            fv.visitEnd();
            fv = cv.visitField(ACC_PRIVATE | ACC_SYNTHETIC, "reload$hasInstanceState", "Z", null, null);
            fv.visitEnd();
            // A class without its own static initializer still needs the set-up code, so a
            // <clinit> is generated for it.
            if (!isClassInitSeen) {
                generateClinit();
            }
        
        }
        FieldUtil.visitEnd(cv, this);
        super.visitEnd();
    }
    
    
    /**
     * Generates a getter and a setter for the stored hash code, and reload$$identityHashCode,
     * which caches System.identityHashCode on first use. Stack trace: this, this; GETFIELD gives
     * this, id; if id is 0: DUP DUP gives this, this, this; identityHashCode gives this, this,
     * hash; PUTFIELD leaves this; the final GETFIELD returns the cached value. An object whose
     * identity hash really is 0 recomputes it on every call, and always gets the same result.
     */
    private void generateHashCodeMethods() {
        MethodVisitor mvGet = cv.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "reload$$hashCode", "()I", null, null);
        mvGet.visitCode();
        mvGet.visitVarInsn(ALOAD, 0);
        mvGet.visitFieldInsn(GETFIELD, getClassName(),"reload$$hashCode", "I");
        mvGet.visitInsn(IRETURN);
        mvGet.visitEnd();
        mvGet.visitMaxs(1,1);
        
        MethodVisitor mvSet = cv.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "reload$$setHashCode", "(I)V", null, null);
        mvSet.visitCode();
        mvSet.visitVarInsn(ALOAD, 0);
        mvSet.visitVarInsn(ILOAD, 1);
        mvSet.visitFieldInsn(PUTFIELD, getClassName(),"reload$$hashCode", "I");
        mvSet.visitInsn(RETURN);
        mvSet.visitEnd();
        mvSet.visitMaxs(2,2);
        
        MethodVisitor mvIdentityHashCode = cv.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "reload$$identityHashCode", "()I", null, null);
        Label labelReturn = new Label();
        mvIdentityHashCode.visitCode();
        mvIdentityHashCode.visitVarInsn(ALOAD, 0);
        mvIdentityHashCode.visitInsn(DUP);
        mvIdentityHashCode.visitFieldInsn(GETFIELD, getClassName(),"reload$$identityHashCode", "I");
        mvIdentityHashCode.visitJumpInsn(IFNE, labelReturn);
        mvIdentityHashCode.visitInsn(DUP);
        mvIdentityHashCode.visitInsn(DUP);
        mvIdentityHashCode.visitMethodInsn(INVOKESTATIC, "java/lang/System", "identityHashCode", "(Ljava/lang/Object;)I");
        mvIdentityHashCode.visitFieldInsn(PUTFIELD, getClassName(),"reload$$identityHashCode", "I");
        mvIdentityHashCode.visitLabel(labelReturn);
        mvIdentityHashCode.visitFieldInsn(GETFIELD, getClassName(),"reload$$identityHashCode", "I");
        mvIdentityHashCode.visitInsn(IRETURN);
        mvIdentityHashCode.visitEnd();
        mvIdentityHashCode.visitMaxs(3,1);
        
    }
    
    private void generateNullAccessors() {
        // Prints its own name to System.out, then stores null into reload$ma1 up to reload$maN;
        // with no delegating methods only the print remains. The updateMe methods call it after
        // the target class changes, so that the cached accessors no longer point at the old class.
        MethodVisitor mv = cv.visitMethod(ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC, "reload$$nullStaticAccessors", "()V", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitFieldInsn(GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;");
        mv.visitLdcInsn("reload$$nullStaticAccessors");
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V");
        for (int i = 1; i <= numberOfDelegatingMethods; i++) {
            mv.visitInsn(ACONST_NULL);
            mv.visitFieldInsn(PUTSTATIC, getClassName(), "reload$ma" + i, "Lsun/reflect/MethodAccessor;");
        }
        mv.visitInsn(RETURN);
        // Two stack slots hold the PrintStream and the String during println.
        mv.visitMaxs(2,1);
        mv.visitEnd();
    }
    
    private void generateNullConstructorAccessors() {
        // Same clearing for reload$con1 up to reload$conN, without a print; with zero constructors
        // the body is a bare return.
        MethodVisitor mv = cv.visitMethod(ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC, "reload$$nullConstructorAccessors", "()V", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        for (int i = 1; i <= numberOfDelegatingConstructors; i++) {
            mv.visitInsn(ACONST_NULL);
            mv.visitFieldInsn(PUTSTATIC, getClassName(), "reload$con" + i, 
                "Lsun/reflect/ConstructorAccessor;");
        }
        mv.visitInsn(RETURN);
        mv.visitMaxs(1,1);
        mv.visitEnd();
    }
    
    /**
     * Generates a public synthetic getter that returns the static
     * reload$$rm field, the ReloadModule of this class.
     */
    private final void generateReloadModuleGetter() {
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "reload$$getReloadModule",
            "()Lorg/netbeans/reload/ReloadModule;", null, null);
        mv.visitCode();
        mv.visitFieldInsn(GETSTATIC, getClassName(), "reload$$rm", "Lorg/netbeans/reload/ReloadModule;");
        mv.visitInsn(ARETURN);
        mv.visitMaxs(1,1);
        mv.visitEnd();
    }
    
    /**
     * Instance method over the static reload$$rmTarget field; the generated updateMe code goes
     * through this getter instead of reading the field directly.
     */
    private final void generateReloadTargetModuleGetter() {
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "reload$$getReloadTargetModule",
            "()Lorg/netbeans/reload/ReloadModule;", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitFieldInsn(GETSTATIC, getClassName(), "reload$$rmTarget", "Lorg/netbeans/reload/ReloadModule;");
        mv.visitInsn(ARETURN);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitMaxs(1,1);
        mv.visitEnd();
    }
    
     /**
     * Generates the following method:
     *
     * <pre><code>
     * public Marker reload$getCurrent() {
     *     return reload$current;
     * }
     * </code></pre>
     */
    private final void generateCurrentGetter() {
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "reload$getCurrent",
            "()Lorg/netbeans/reload/Reload$Marker;", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, getClassName(), "reload$current", "Lorg/netbeans/reload/Reload$Marker;");
        mv.visitInsn(ARETURN);
        mv.visitMaxs(1,1);
        mv.visitEnd();
    }
    
   /**
     * Generates the following method:
     *
     * <pre><code>
     * public void reload$setCurrent(Marker newInstance) {
     *      this.reload$current = newInstance;
     * }
     * </code></pre>
     */
    private final void generateCurrentSetter() {
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "reload$setCurrent",
                "(Lorg/netbeans/reload/Reload$Marker;)V", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitFieldInsn(PUTFIELD, getClassName(), "reload$current", "Lorg/netbeans/reload/Reload$Marker;");
        Label labelAfterPut = new Label();
        mv.visitLabel(labelAfterPut);
        mv.visitInsn(RETURN);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        // Local variable entries span the whole method so debuggers can show this and newInstance.
        mv.visitLocalVariable("this", "L" + getClassName() + ";", null, labelStart, labelEnd, 0);
        mv.visitLocalVariable("newInstance", "Lorg/netbeans/reload/Reload$Marker;", null, labelStart, labelEnd, 1);
        mv.visitMaxs(2, 2);
        mv.visitEnd();
    }
 
    
    /**
     * Static initializer used only when the class declared none; it has no locals, so max locals
     * is 0.
     */
    private void generateClinit() {
        MethodVisitor mv = cv.visitMethod(ACC_STATIC | ACC_SYNTHETIC, 
                "<clinit>", "()V", null, null);
        mv.visitCode();
        // the same set-up as a static initializer of the class's own gets
        NBClassInitAdapter.generateClinitCode(mv, getClassName(), this);
        mv.visitInsn(RETURN);
        mv.visitMaxs(3, 0);
        mv.visitEnd();
    }
    
    
    
    
    /**
     * Stores the blocks for generateInitMethod and marks the constructor as parsed; a later call
     * replaces the list, so only the last one is replayed.
     */
    void setInstructionBlocks(List<InstructionBlock> blocks) {
        this.blocks = blocks;
        hasParsedConstructor = true;
    }
    
    
    
    private void generateMetaMethod2() {
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "reload$getCurrent", "()Lorg/netbeans/reload/Reload$Marker;", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, getClassName(), "reload$current", "Lorg/netbeans/reload/Reload$Marker;");
        mv.visitInsn(ARETURN);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitMaxs(1,1);
        mv.visitEnd();
        
    }
    
    
    private void generateMetaMethod() {
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "reload$getCurrent", "()Ljava/lang/Object;", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, getClassName(), "reload$metaInfo", "Lorg/netbeans/reload/MetaInfo;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/netbeans/reload/MetaInfo", "getRealObject", "()Ljava/lang/Object;");
        mv.visitInsn(ARETURN);
        mv.visitMaxs(1,1);
        mv.visitEnd();
        
    }
    
    /**
     * Generates reload$$updateMe. It returns true when the class has no module or its module is
     * current. Otherwise it makes sure the target module and target class are known and current,
     * re-points reload$current if needed, and returns false. Trace: with a stale module and a null
     * rmTarget, it fetches the target and its class, checks that target is current, then replaces
     * a null current through getTargetObject and returns false.
     */
    private void generateUpdateMeMethod() {
        String className = getClassName();
        MethodVisitor mv = FieldUtil.createUpdateMeVisitor(cv);
        Label labelEnd = new Label();
        Label labelEndPop = new Label();
        Label labelTargetModuleIsCurrent = new Label();
        Label labelTargetExists = new Label();
        Label labelCurrentUpToDate = new Label();
        
        // if ( this.reload$$getReloadModule() != null &&
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "reload$$getReloadModule", "()Lorg/netbeans/reload/ReloadModule;");
        // DUP keeps a copy for isCurrent; on the null path that copy is popped at labelEndPop, so
        // the stack is empty at every label where paths merge.
        mv.visitInsn(DUP);
        mv.visitJumpInsn(IFNULL, labelEndPop);
        // !this.reload$$getReloadModule().isCurrent()
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/netbeans/reload/ReloadModule", "isCurrent", "()Z");
        mv.visitJumpInsn(IFNE, labelEnd);

        // if (rmTarget == null) {
        mv.visitFieldInsn(GETSTATIC, className, "reload$$rmTarget", "Lorg/netbeans/reload/ReloadModule;");
        // The first call finds rmTarget null and fills both rmTarget and targetClass; on later
        // calls this block is skipped.
        mv.visitJumpInsn(IFNONNULL, labelTargetExists);
        // rmTarget = this.reload$$getReloadModule().getTargetModule();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "reload$$getReloadModule", "()Lorg/netbeans/reload/ReloadModule;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/netbeans/reload/ReloadModule", "getTargetModule", "()Lorg/netbeans/reload/ReloadModule;");
        mv.visitFieldInsn(PUTSTATIC, className, "reload$$rmTarget", "Lorg/netbeans/reload/ReloadModule;");
        // targetClass = this.reload$$getReloadTargetModule().getTargetClass(className);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "reload$$getReloadTargetModule", "()Lorg/netbeans/reload/ReloadModule;");
        mv.visitLdcInsn(className);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/netbeans/reload/ReloadModule", "getTargetClass", "(Ljava/lang/String;)Ljava/lang/Class;");
        mv.visitFieldInsn(PUTSTATIC, className, "reload$targetClass", "Ljava/lang/Class;");
        // }
        mv.visitLabel(labelTargetExists);
        // if (!this.reload$$getReloadTargetModule().isCurrent()) {
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "reload$$getReloadTargetModule", "()Lorg/netbeans/reload/ReloadModule;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/netbeans/reload/ReloadModule", "isCurrent", "()Z");
        // A target that is no longer current means another reload happened, so the target module
        // and class are fetched again and both accessor caches are cleared.
        mv.visitJumpInsn(IFNE, labelTargetModuleIsCurrent);
        // rmTarget = this.reload$$getReloadModule().getTargetModule();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "reload$$getReloadModule", "()Lorg/netbeans/reload/ReloadModule;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/netbeans/reload/ReloadModule", "getTargetModule", "()Lorg/netbeans/reload/ReloadModule;");
        
        mv.visitFieldInsn(PUTSTATIC, className, "reload$$rmTarget", "Lorg/netbeans/reload/ReloadModule;");
        // targetClass = x;  
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "reload$$getReloadTargetModule", "()Lorg/netbeans/reload/ReloadModule;");
        mv.visitLdcInsn(className);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/netbeans/reload/ReloadModule", "getTargetClass", "(Ljava/lang/String;)Ljava/lang/Class;");
        mv.visitFieldInsn(PUTSTATIC, className, "reload$targetClass", "Ljava/lang/Class;");
        // nullStaticProxyState
        mv.visitMethodInsn(INVOKESTATIC, className, "reload$$nullStaticAccessors", "()V");
        // nullConstructorProxy
        mv.visitMethodInsn(INVOKESTATIC, className, "reload$$nullConstructorAccessors", "()V");
        
        // }
        mv.visitLabel(labelTargetModuleIsCurrent);
        // if (! targetClass.isInstance(this.current) ) {
        mv.visitFieldInsn(GETSTATIC, className, "reload$targetClass", "Ljava/lang/Class;");
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, className, "reload$current", "Lorg/netbeans/reload/Reload$Marker;");
        // Class.isInstance returns false for null, so this test also fills reload$current on its
        // first use, as well as replacing an instance of an older target class.
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "isInstance", "(Ljava/lang/Object;)Z");
        mv.visitJumpInsn(IFNE, labelCurrentUpToDate);

        // this.current = targetModule.getTargetObject(this)
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, className, "reload$$getReloadTargetModule", "()Lorg/netbeans/reload/ReloadModule;");
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/netbeans/reload/ReloadModule", "getTargetObject",
                "(Lorg/netbeans/reload/Reload$Marker;)Lorg/netbeans/reload/Reload$Marker;");
        mv.visitFieldInsn(PUTFIELD, className, "reload$current", "Lorg/netbeans/reload/Reload$Marker;");
        mv.visitLabel(labelCurrentUpToDate);
        mv.visitInsn(ICONST_0);
        mv.visitInsn(IRETURN);
        // Reached only with the null module still on the stack; after popping it, the code falls
        // through into the shared return-true path.
        mv.visitLabel(labelEndPop);
        mv.visitInsn(POP);
        mv.visitLabel(labelEnd);
        mv.visitInsn(ICONST_1);
        mv.visitInsn(IRETURN);
        // Five stack slots cover the deepest point, the getTargetObject call inside the field
        // store.
        mv.visitMaxs(5,1);
        mv.visitEnd();
    }
    
    /**
     * The static counterpart of generateUpdateMeMethod: true when the class has no module or its
     * module is current; otherwise the target module and class are refreshed and false returned.
     */
    private void generateStaticUpdateMeMethod() {
        String className = getClassName();
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC, GenerateReloadMarker.METHOD_staticUpdateMe_NAME,
                GenerateReloadMarker.METHOD_staticUpdateMe_SIGNATURE, null, null);
        mv.visitCode();
        Label labelEnd = new Label();
        Label labelEndPop = new Label();
        Label labelRefresh = new Label();
        Label labelNotCurrent = new Label();
        GenerateReloadMarker.getRm(mv, className);
        mv.visitInsn(DUP);
        // Same DUP and POP pattern as the instance version; a class without a module returns true.
        mv.visitJumpInsn(IFNULL, labelEndPop);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/netbeans/reload/ReloadModule", "isCurrent", "()Z");
        mv.visitJumpInsn(IFNE, labelEnd);
        // a target module is looked up the first time and again when it is no longer current
        GenerateReloadMarker.getRmTarget(mv, className);
        // A null target jumps straight to the refresh; a non-null target is read again and checked
        // for currency.
        mv.visitJumpInsn(IFNULL, labelRefresh);
        GenerateReloadMarker.getRmTarget(mv, className);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/netbeans/reload/ReloadModule", "isCurrent", "()Z");
        // When the target is still current, the code jumps past the refresh and just returns
        // false; for example a stale module with a current target returns false without touching
        // any field.
        mv.visitJumpInsn(IFNE, labelNotCurrent);
        mv.visitLabel(labelRefresh);
        GenerateReloadMarker.getRm(mv, className);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/netbeans/reload/ReloadModule", "getTargetModule", "()Lorg/netbeans/reload/ReloadModule;");
        GenerateReloadMarker.putRmTarget(mv, className);
        // Reads back the target just stored, so the class lookup uses the new module.
        GenerateReloadMarker.getRmTarget(mv, className);
        mv.visitLdcInsn(className);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/netbeans/reload/ReloadModule", "getTargetClass", "(Ljava/lang/String;)Ljava/lang/Class;");
        GenerateReloadMarker.putTargetClass(mv, className);
        mv.visitMethodInsn(INVOKESTATIC, className, "reload$$nullStaticAccessors", "()V");
        mv.visitMethodInsn(INVOKESTATIC, className, "reload$$nullConstructorAccessors", "()V");
        mv.visitLabel(labelNotCurrent);
        GenerateByteCode.returnFalse(mv);
        mv.visitLabel(labelEndPop);
        mv.visitInsn(POP);
        mv.visitLabel(labelEnd);
        GenerateByteCode.returnTrue(mv);
        // At most two stack slots are used: the module with its duplicate, or the target module
        // with the class name; a static method with no arguments needs no locals.
        mv.visitMaxs(2, 0);
        mv.visitEnd();
    }

    /**
     * reload$$hasMethod answers from reload$$methodSet, which holds the access keys of the static
     * fields that have accessors.
     */
    private void generateHasMethod() {
        MethodVisitor mv = FieldUtil.createHasMethodVisitor(cv);
        mv.visitCode();
        GenerateReloadMarker.getMethodSet(mv, getClassName());
        // Loads local slot 0 as the argument to contains, whose boolean result is returned as it
        // is.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/netbeans/reload/util/HashSet", "contains", "(Ljava/lang/Object;)Z");
        mv.visitInsn(IRETURN);
        mv.visitMaxs(2, 1);
        mv.visitEnd();
    }

    /**
     * reload$$hasState, reload$$clearState and reload$$setState (class name, field name[, value])
     * on the state flag and value of an instance field declared in this class; fields of a module
     * superclass are passed on to it. hasState answers true, meaning there is no state to take
     * over, and clearState null for a field unknown here.
     */
    private void generateStateMethod(String name, String desc) {
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, name, desc, null, null);
        mv.visitCode();
        Label labelSuper = new Label();
        // The class name constant is the receiver of equals, so a null class name compares false
        // and goes to the superclass branch instead of throwing.
        mv.visitLdcInsn(getClassName());
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");
        mv.visitJumpInsn(IFEQ, labelSuper);
        for (Map.Entry<String, Integer> field : getFieldAccess().entrySet()) {
            if (AccessUtil.isStatic(field.getValue())) {
                continue;
            }
            String key = field.getKey();
            String fieldName = key.substring(0, key.indexOf(':'));
            String fieldDesc = key.substring(key.indexOf(':') + 1);
            String stateName = FieldUtil.generateStateFieldName(getClassName(), fieldName, field.getValue());
            Label labelNext = new Label();
            mv.visitLdcInsn(fieldName);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");
            // A different field name jumps to the next field's test; if no field matches, control
            // ends at labelSuper.
            mv.visitJumpInsn(IFEQ, labelNext);
            if (name.equals("reload$$hasState")) {
                mv.visitVarInsn(ALOAD, 0);
                mv.visitFieldInsn(GETFIELD, getClassName(), stateName, "Z");
                mv.visitInsn(IRETURN);
            } else {
                // clearState hands the value on and marks it as held elsewhere; setState takes it
                boolean set = name.equals("reload$$setState");
                mv.visitVarInsn(ALOAD, 0);
                // clearState sets the state flag to true and setState sets it to false, before the
                // value itself is read or written.
                mv.visitInsn(set ? ICONST_0 : ICONST_1);
                mv.visitFieldInsn(PUTFIELD, getClassName(), stateName, "Z");
                mv.visitVarInsn(ALOAD, 0);
                if (set) {
                    mv.visitVarInsn(ALOAD, 3);
                    // The incoming Object is unboxed for a primitive descriptor, or cast to the
                    // field's type otherwise, so that PUTFIELD gets a value of the exact declared
                    // type.
                    if (FieldUtil.isPrimitive(fieldDesc)) {
                        PrimitiveTypes.valueOf(fieldDesc).unbox(mv);
                    } else {
                        mv.visitTypeInsn(CHECKCAST, Type.getType(fieldDesc).getInternalName());
                    }
                    mv.visitFieldInsn(PUTFIELD, getClassName(), fieldName, fieldDesc);
                    mv.visitInsn(RETURN);
                } else {
                    // clearState returns the current value, boxed when the field is primitive,
                    // since its return type is Object.
                    mv.visitFieldInsn(GETFIELD, getClassName(), fieldName, fieldDesc);
                    if (FieldUtil.isPrimitive(fieldDesc)) {
                        PrimitiveTypes.valueOf(fieldDesc).box(mv);
                    }
                    mv.visitInsn(ARETURN);
                }
            }
            mv.visitLabel(labelNext);
        }
        // Both a different class name and an unmatched field name end here.
        mv.visitLabel(labelSuper);
        Label labelDefault = new Label();
        // When the superclass implements Marker it has these state methods too, so the call is
        // passed up; otherwise the default answer is returned.
        mv.visitLdcInsn(Type.getType("Lorg/netbeans/reload/Reload$Marker;"));
        mv.visitLdcInsn(Type.getObjectType(getSuperName()));
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "isAssignableFrom", "(Ljava/lang/Class;)Z");
        mv.visitJumpInsn(IFEQ, labelDefault);
        Type[] arguments = Type.getArgumentTypes(desc);
        // Loads this and then every argument; all arguments in the three descriptors are
        // references, so ALOAD fits each of them. For setState, which takes three arguments, slots
        // 0 to 3 are loaded.
        for (int i = 0; i <= arguments.length; i++) {
            mv.visitVarInsn(ALOAD, i);
        }
        mv.visitMethodInsn(INVOKESPECIAL, getSuperName(), name, desc);
        // getOpcode maps IRETURN to the return matching the descriptor: IRETURN for hasState's
        // boolean, ARETURN for clearState's Object, RETURN for setState's void.
        mv.visitInsn(Type.getReturnType(desc).getOpcode(IRETURN));
        mv.visitLabel(labelDefault);
        // Defaults when neither this class nor a Marker superclass knows the field: hasState
        // returns true, clearState returns null and setState does nothing.
        if (name.equals("reload$$hasState")) {
            GenerateByteCode.returnTrue(mv);
        } else if (name.equals("reload$$clearState")) {
            mv.visitInsn(ACONST_NULL);
            mv.visitInsn(ARETURN);
        } else {
            mv.visitInsn(RETURN);
        }
        // Four stack slots cover the forwarded setState call (this plus three arguments); locals
        // are this plus the arguments.
        mv.visitMaxs(4, arguments.length + 1);
        mv.visitEnd();
    }

    /**
     * Sizes used only by generateInitMethod, so they have to arrive before visitEnd to have any
     * effect.
     */
    public void setMaxInfo(int stackMax, int localsMax) {
        this.stackMax = stackMax;
        this.localsMax = localsMax;
    }
    
    private void generateSetHasInstanceState() {
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "reload$setHasInstanceState", "()V", null, null);
        // this.reload$hasInstanceState = false;
        mv.visitVarInsn(ALOAD, 0);
        mv.visitInsn(ICONST_0);
        mv.visitFieldInsn(PUTFIELD, getClassName(), "reload$hasInstanceState", "Z");
        mv.visitInsn(RETURN);
        
        mv.visitMaxs(2, 1);
        mv.visitEnd();
    }
}
