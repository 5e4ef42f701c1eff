/*
 * Replaces a method body with a constant true. visitCode emits the return before any original
 * instruction and flags the context as instrumented through the owning SdkVersionClassVisitor.
 */
package com.bratador.hook;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

/**
 * 让 isStartAgent 方法直接返回 true。
 */
public final class IsStartAgentAdapter extends GeneratorAdapter {

    private SdkVersionClassVisitor owner;

    IsStartAgentAdapter(final SdkVersionClassVisitor owner, final MethodVisitor mv, final int access, final String name,
                        final String descriptor) {
        super(Opcodes.ASM5, mv, access, name, descriptor);
        this.owner = owner;
    }

    @Override
    public final void visitCode() {
        // The int 1 is the JVM's representation of boolean true.
        super.visitInsn(Opcodes.ICONST_1);
        super.visitInsn(Opcodes.IRETURN);
        owner.getContext().getLogger().beginSection();
        owner.getContext().markInstrumented();
    }
}
