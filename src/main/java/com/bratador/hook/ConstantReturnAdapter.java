/*
 * Replaces a method's body with one that loads a fixed string and returns it, then flags the
 * owning SdkVersionClassVisitor's context as instrumented.
 */
package com.bratador.hook;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

/**
 * 让方法直接返回给定的字符串常量。
 */
public final class ConstantReturnAdapter extends GeneratorAdapter {

    private String constantValue;

    private SdkVersionClassVisitor owner;

    /**
     * The constant may be the project id or the URL scheme.
     */
    ConstantReturnAdapter(final SdkVersionClassVisitor owner, final MethodVisitor mv, final int access,
                          final String name, final String descriptor, final String constantValue) {
        super(Opcodes.ASM5, mv, access, name, descriptor);
        this.constantValue = constantValue;
        this.owner = owner;
    }

    @Override
    public final void visitCode() {
        // These instructions come at the very start of the code, so the constant is returned
        // before any of the original instructions can run; for example, getProjectId returns the
        // configured projectId.
        super.visitLdcInsn(constantValue);
        super.visitInsn(Opcodes.ARETURN);
        owner.getContext().markInstrumented();
        owner.getContext().getLogger().beginSection();
    }
}
