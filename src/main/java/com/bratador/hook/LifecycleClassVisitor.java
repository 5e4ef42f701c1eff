/*
 * For classes the context reports as activities, inserts interceptor calls at the start of
 * onResume, onPause and dispatchTouchEvent. At visitEnd it adds whichever of these the class does
 * not declare, each delegating to android/app/Activity, so every activity ends up with all three.
 * visitMethod sets a found flag per name and wraps the body in the matching adapter. The generated
 * methods are created through this visitor's own visitMethod, so they pass through the same
 * adapters. Classes that are not activities pass through unchanged.
 */
package com.bratador.hook;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import com.bratador.instrument.TransformContext;

/**
 * 查找类是否是 Activity 以及是否存在 onResume \ onPause 两个方法。 <br>
 */
public final class LifecycleClassVisitor extends ClassVisitor {

    private TransformContext context;

    /**
     * Each found flag is set when visitMethod meets a method of that name, and a set flag stops
     * visitEnd from generating one.
     */
    private boolean foundOnResume;

    private boolean foundOnPause;

    private boolean foundDispatchTouchEvent;

    public LifecycleClassVisitor(ClassVisitor cv, TransformContext context) {
        super(Opcodes.ASM5, cv);
        this.context = context;
    }
    /**
     *
     * @param version
     * class 文件版本
     * @param access
     * @param name
     * 类名
     * @param signature
     * 可能为空
     * @param superName
     * 父类名
     * @param interfaces
     * 类实现的接口列表
     *
     * */
    @Override
    public final void visit(int version,
                            int access,
                            String name,
                            String signature,
                            String superName,
                            String[] interfaces)
    {
       if (interfaces != null && interfaces.length > 0){
          for(String imp : interfaces){

              "  interfaces = ".concat(String.valueOf(imp));
              context.getLogger().beginSection();
          }
       }
        // The header is forwarded unchanged; the loop above only walks the interface names.
        super.visit(version, access, name, signature, superName, interfaces);

    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        new StringBuilder("SjkLoadAllClassAdapter visitMethod -- access = ").append(access).append("   name = ").append(name)
                .append("    desc = ").append(desc).append("   signature = ").append(signature).append("  exceptions = ")
                .append(exceptions);
        context.getLogger().beginSection();
        // Non-activity classes get no adapters, so their methods are forwarded as they are.
        if (!context.isActivity()) {
            return mv;
        }
        new StringBuilder("SjkLoadAllClassAdapter visitMethod  -- access = ").append(access).append("   name = ")
                .append(name).append("    desc = ").append(desc).append("   signature = ").append(signature)
                .append("  exceptions = ").append(exceptions);
        context.getLogger().beginSection();
        // Names are compared without the descriptor, so an overload such as onResume with
        // parameters is wrapped as well.
        if (name.equals("onResume")) {
            foundOnResume = true;
            context.markInstrumented();
            return new OnResumeAdapter(mv, access, name, desc);
        } else if (name.equals("onPause")) {
            foundOnPause = true;
            context.markInstrumented();
            return new OnPauseAdapter(mv, access, name, desc);
        } else if (name.equals("dispatchTouchEvent")) {
            foundDispatchTouchEvent = true;
            context.markInstrumented();
            return new TouchEventAdapter(mv, access, name, desc);
        }

        return mv;
    }

    @Override
    public final void visitEnd() {
        // All generation happens only for activities; for any other class, visitEnd just forwards
        // the end event.
        if (context.isActivity()) {
            new StringBuilder("context.isActivity() = ").append(context.getSuperName()).append("   --  ").append(context.isActivity());
            context.getLogger().beginSection();
            new StringBuilder("isFindOnResume = ").append(context.getSuperName()).append("   --  ").append(foundOnResume);
            context.getLogger().beginSection();
            new StringBuilder("isFindOnPause = ").append(context.getSuperName()).append("   --  ").append(foundOnPause);
            context.getLogger().beginSection();
            if (!foundOnResume) {
                new StringBuilder("isFindOnResume = ").append(foundOnResume).append("   ---   ").append(context.getClassName())
                        .append("   --  insert onResume()");
                context.getLogger().beginSection();
                // Calling this.visitMethod instead of cv.visitMethod routes the new method through
                // the onResume branch above. As a result, it sets foundOnResume and the inserted
                // onResume also reports to the interceptor before calling Activity.onResume.
                MethodVisitor mv = visitMethod(Opcodes.ACC_PROTECTED, "onResume", "()V", null, null);
                if (mv != null) {
                    mv.visitCode();
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "android/app/Activity", "onResume", "()V", false);
                    mv.visitInsn(Opcodes.RETURN);
                    // A stack and locals size of 1 covers the single this reference.
                    mv.visitMaxs(1, 1);
                    mv.visitEnd();
                    context.markInstrumented();
                }
            }
            // This follows the same pattern as onResume: the generated onPause goes through
            // OnPauseAdapter, so it calls agentOnPauseEvent before Activity.onPause.
            if (!foundOnPause) {
                new StringBuilder("isFindOnPause = ").append(foundOnPause).append("   ---   ").append(context.getClassName())
                        .append("   --  insert onPause()");
                context.getLogger().beginSection();
                MethodVisitor mv = visitMethod(Opcodes.ACC_PROTECTED, "onPause", "()V", null, null);
                if (mv != null) {
                    mv.visitCode();
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "android/app/Activity", "onPause", "()V", false);
                    mv.visitInsn(Opcodes.RETURN);
                    mv.visitMaxs(1, 1);
                    mv.visitEnd();
                    context.markInstrumented();
                }
            }
            if(!foundDispatchTouchEvent){
                new StringBuilder("isFindDispatchTouchEvent = ").append(foundDispatchTouchEvent).append("   ---   ")
                        .append(context.getClassName()).append("   --  insert dispatchTouchEvent()");
                context.getLogger().beginSection();
                // Generated as public and returning the boolean from Activity.dispatchTouchEvent;
                // the two locals are this and the MotionEvent.
                MethodVisitor mv = visitMethod(Opcodes.ACC_PUBLIC, "dispatchTouchEvent", "(Landroid/view/MotionEvent;)Z", null, null);
                if (mv != null) {
                    mv.visitCode();
                    // TouchEventAdapter wraps this generated method too, so the touch report and
                    // the mark-mode check run before the super call.
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "android/app/Activity", "dispatchTouchEvent", "(Landroid/view/MotionEvent;)Z", false);
                    mv.visitInsn(Opcodes.IRETURN);
                    mv.visitMaxs(2, 2);
                    mv.visitEnd();
                    context.markInstrumented();
                }
            }
        }
        // The end event goes downstream only after the missing methods have been added.
        cv.visitEnd();
    }
}
