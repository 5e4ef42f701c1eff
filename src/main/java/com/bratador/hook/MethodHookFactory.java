/*
 * Pairs one hooker Method with the EventHookClassVisitor that owns it. createAdapter builds a
 * HookMethodAdapter, which reads both fields back to emit the hook.
 */
package com.bratador.hook;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.commons.Method;

public final class MethodHookFactory {

    Method method;

    EventHookClassVisitor owner;

    MethodHookFactory(final EventHookClassVisitor owner, final Method method) {
        this.method = method;
        this.owner = owner;
    }

    public final MethodVisitor createAdapter(final int access, final Method originalMethod,
                                             final MethodVisitor mv, final boolean callSuper) {
        // The descriptor comes from the original method, so the argument loading matches the
        // method being rewritten.
        return new HookMethodAdapter(this, mv, access, originalMethod.getDescriptor(), callSuper, originalMethod);
    }
}
