/*
 * Applies the event-hook base to fragments. A class whose direct superclass is one of the two
 * Fragment classes gets onResume, onPause and setUserVisibleHint routed to static callbacks on the
 * interceptor type, each receiving the fragment followed by the original arguments. The base class
 * generates any of these methods the class does not declare.
 */
package com.bratador.hook;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

import com.bratador.instrument.ClassTransformer;
import com.bratador.instrument.Logger;
import com.bratador.instrument.TransformContext;

public final class FragmentHookClassVisitor extends EventHookClassVisitor {

    private static final Set SUPPORTED_SUPERS;

    private static final HashMap CALLBACK_MAP;

    private final Logger logger;
    private final TransformContext context;

    static {
        SUPPORTED_SUPERS = new HashSet();
        SUPPORTED_SUPERS.add("android/support/v4/app/Fragment");
        SUPPORTED_SUPERS.add("android/app/Fragment");
        CALLBACK_MAP = new HashMap();
        // Each callback takes Object first, for this, followed by the original parameters,
        // matching the stack HookMethodAdapter builds; for example, setUserVisibleHint(Z) maps to
        // setFragmentUserVisibleHint(Object, boolean).
        CALLBACK_MAP.put(
                new Method("onResume", "()V"), new Method("onFragmentResume", "(Ljava/lang/Object;)V"));
        CALLBACK_MAP.put(
                new Method("onPause", "()V"), new Method("onFragmentPause", "(Ljava/lang/Object;)V"));
        CALLBACK_MAP.put(new Method("setUserVisibleHint", "(Z)V"), new Method("setFragmentUserVisibleHint", "(Ljava/lang/Object;Z)V"));
    }

    public FragmentHookClassVisitor(final ClassVisitor cv, final TransformContext context) {
        super(cv, context, SUPPORTED_SUPERS, CALLBACK_MAP);
        logger = context.getLogger();
        this.context = context;
        logger.beginSection();
    }

    @Override
    protected final boolean shouldHook() {
        // Classes under the android/support package prefix are excluded even when they extend a
        // supported Fragment.
        return super.shouldHook() && !context.getClassName().startsWith("android/support");
    }

    @Override
    protected final void emitHook(final GeneratorAdapter mv, final Method originalMethod,
                                  final Method hooker) {
        // this and the arguments are already on the stack, so a single static call consumes them.
        mv.invokeStatic(ClassTransformer.AOP_INTERCEPTOR_TYPE, hooker);
        MessageFormat.format("[{0}] hooked [{1}]", context.getClassName(), originalMethod);
        logger.endSection();
    }

    @Override
    public final void visitEnd() {
        super.visitEnd();
    }
}
