/*
 * Adds, at the start of the method, a static call to AopInterceptor.agentOnPauseEvent that passes
 * this as a Context; the original body then runs unchanged.
 */
package com.bratador.hook;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public final class OnPauseAdapter extends AdviceAdapter {

    protected OnPauseAdapter(MethodVisitor methodVisitor, int access, String name, String desc) {
        super(Opcodes.ASM5, methodVisitor, access, name, desc);
    }

    @Override
    protected final void onMethodEnter() {
        super.onMethodEnter();
        super.loadThis();
        super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "agentOnPauseEvent", "(Landroid/content/Context;)V", false);
    }
}
