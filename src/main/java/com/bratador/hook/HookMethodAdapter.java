/*
 * Injects a callback at the start of a method body. It first optionally calls the superclass
 * implementation, then loads this and all arguments, and finally emits whatever call the owning
 * EventHookClassVisitor supplies. MethodHookFactory creates it with the target method and the
 * hooker.
 */
package com.bratador.hook;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

final class HookMethodAdapter extends GeneratorAdapter {

    private MethodHookFactory entry;

    private boolean callSuper;

    private Method originalMethod;

    HookMethodAdapter(final MethodHookFactory entry, final MethodVisitor mv, final int access, final String descriptor,
                      final boolean callSuper, final Method originalMethod) {
        super(Opcodes.ASM5, mv, access, null, descriptor);
        this.callSuper = callSuper;
        this.originalMethod = originalMethod;
        this.entry = entry;
    }

    @Override
    public final void visitCode() {
        super.visitCode();
        // visitEnd passes true for methods it generates, which have no body of their own, so the
        // superclass behaviour is still kept.
        if (callSuper) {
            loadThis();
            for (int i = 0; i < originalMethod.getArgumentTypes().length; i++) {
                loadArg(i);
            }
            // The owner is EventHookClassVisitor.superName, so the call goes to the parent's
            // implementation.
            visitMethodInsn(Opcodes.INVOKESPECIAL,
                    entry.owner.superName, originalMethod.getName(), originalMethod.getDescriptor(), false);
        }
        // Arguments are loaded in declaration order, so the hooker's parameters are the receiver
        // followed by the original ones.
        loadThis();
        for (int i = 0; i < originalMethod.getArgumentTypes().length; i++) {
            loadArg(i);
        }
        entry.owner.emitHook(this, originalMethod, entry.method);
    }
}
