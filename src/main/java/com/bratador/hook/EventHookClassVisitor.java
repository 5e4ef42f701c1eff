/*
 * Base for visitors that add a static callback to chosen methods in classes whose direct
 * superclass is in a supported set. The constructor wraps each callback-map entry, keyed by target
 * Method, in a MethodHookFactory. visit decides once per class whether hooking applies, and
 * visitMethod wraps each matching declared method and removes its entry. visitEnd then generates
 * every target still left as a new public method that calls the superclass version before the
 * hook. Subclasses supply emitHook to emit the actual call.
 */
package com.bratador.hook;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

import com.bratador.instrument.Logger;
import com.bratador.instrument.TransformContext;

/**
 * 按父类 Hook 指定方法的基类。 <br>
 *
 */
public abstract class EventHookClassVisitor extends ClassVisitor {

    /**
     * Internal superclass names that make a subclass eligible for hooking, held as a read-only
     * view.
     */
    private final Set supportedClasses;

    /**
     * Maps each target method (name plus descriptor) to its factory. Entries are removed as
     * methods are found, so what remains at visitEnd is exactly the targets the class does not
     * declare.
     */
    private final Map hookEntries;

    private final TransformContext context;

    /**
     * Decided once in visit. When it is false, every method passes through untouched and visitEnd
     * adds nothing.
     */
    private boolean hooked = false;

    protected String superName;

    private Logger logger;

    EventHookClassVisitor(final ClassVisitor cv, final TransformContext context,
                          final Set supportedClasses, final Map callbacks) {
        super(Opcodes.ASM5, cv);
        this.context = context;
        this.logger = context.getLogger();
        this.supportedClasses = Collections.unmodifiableSet(supportedClasses);
        this.hookEntries = new HashMap();
        for (Object obj : callbacks.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            hookEntries.put(
                    entry.getKey(), new MethodHookFactory(this, (Method) entry.getValue()));

        }
        logger.beginSection();
    }

    /**
     * 在已加载 this 和全部参数之后，生成调用 hooker 的指令。
     */
    protected abstract void emitHook(final GeneratorAdapter mv, final Method originalMethod,
                                     final Method hooker);

    @Override
    public void visit(final int version, final int access, final String name, final String signature,
                      final String superName, final String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // The INVOKESPECIAL calls to super in HookMethodAdapter use this name as the owner.
        this.superName = superName;
        // This must follow the superName assignment above, because shouldHook reads that field.
        hooked = shouldHook();
        if (hooked) {
            context.markInstrumented();
            "visit rewrite Fragment: ".concat(String.valueOf(name));
            logger.beginSection();
        }
        logger.beginSection();
    }

    /**
     * 仅当直接父类是受支持的类、且当前类本身不是受支持的类时才 Hook。
     */
    protected boolean shouldHook() {
        return supportedClasses.contains(superName)
                && !supportedClasses.contains(context.getClassName());
    }

    @Override
    public MethodVisitor visitMethod(final int access, final String name, final String descriptor,
                                     final String signature, final String[] exceptions) {
        logger.beginSection();
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
        if (!hooked) {
            return mv;
        }
        Method method = new Method(name, descriptor);
        MethodHookFactory entry = (MethodHookFactory) hookEntries.get(method);
        if (entry == null) {
            return mv;
        }
        // Removing the entry marks the method as present, so visitEnd will not generate a second
        // copy of it.
        hookEntries.remove(method);
        // callSuper is false because the class declares this method, and its existing body follows
        // the inserted hook call.
        mv = entry.createAdapter(access, method, mv, false);
        return mv;
    }

    /**
     * 如果发现我们要Hook的方法在当前类中没有实现，那么就增加该方法并Hook。
     */
    @Override
    public void visitEnd() {
        logger.beginSection();
        if (!hooked) {
            super.visitEnd();
            return;
        }
         for (Object obj : hookEntries.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            MethodHookFactory factory = (MethodHookFactory) entry.getValue();
            Method method = (Method) entry.getKey();
            // Generated methods are public and call the superclass version first (callSuper true),
            // then the hook. The trailing RETURN suits void targets, and every entry in
            // FragmentHookClassVisitor's map is void.
            MethodVisitor mv = factory.createAdapter(Opcodes.ACC_PUBLIC, method,
                    super.visitMethod(Opcodes.ACC_PUBLIC, method.getName(),
                            method.getDescriptor(), null, null), true);
            // visitCode on the adapter emits the super call and the hook, so only the final return
            // needs adding here.
            mv.visitCode();
            mv.visitInsn(Opcodes.RETURN);
            mv.visitMaxs(method.getArgumentTypes().length, method.getArgumentTypes().length + 1);
            mv.visitEnd();
            MessageFormat.format("EventHookClassVisitor visitEnd [{0}] hooked {1}", context.getClassName(),
                    method);
            logger.beginSection();
        }
        super.visitEnd();
    }
}
