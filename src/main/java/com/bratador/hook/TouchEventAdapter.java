/*
 * At the start of the wrapped method, reports the touch to the interceptor with this and the first
 * argument, then calls getStartMarkStatus. If that returns true, the method returns true at once
 * and the original body is skipped; otherwise execution falls through to the body.
 */
package com.bratador.hook;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * 在 dispatchTouchEvent 开头插入触摸事件的埋点调用。
 */
public final class TouchEventAdapter extends AdviceAdapter {

    TouchEventAdapter(MethodVisitor methodVisitor, int access, String name, String desc) {
        super(Opcodes.ASM5, methodVisitor, access, name, desc);
    }

    @Override
    protected final void onMethodEnter() {
        super.onMethodEnter();
        super.loadThis();
        super.loadArg(0);
        super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "agentDispatchTouchEvent", "(Landroid/content/Context;Landroid/view/MotionEvent;)V", false);

        super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/bratador/analysis/AopInterceptor", "getStartMarkStatus", "()Z", false);
        // 标记模式下直接返回 true，由埋点消费该事件
        Label originalBody = new Label();
        // IFEQ jumps when the status is 0, meaning false, and lands at the start of the original
        // body.
        super.visitJumpInsn(Opcodes.IFEQ, originalBody);
        super.visitInsn(Opcodes.ICONST_1);
        super.visitInsn(IRETURN);
        super.visitLabel(originalBody);
    }

}
