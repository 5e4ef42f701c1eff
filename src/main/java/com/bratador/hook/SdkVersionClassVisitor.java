/*
 * Rewrites the interceptor class itself and leaves every other class as it is. When the current
 * class's dotted name equals the interceptor type's, isStartAgent is replaced to return true, and
 * getProjectId and getUrlScheme are replaced to return the configured strings. The SDK_VERSION
 * field's constant is checked against the agent version, and a mismatch fails the transform. The
 * replacement adapters reach the context through getContext.
 */
package com.bratador.hook;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import com.bratador.instrument.ClassTransformer;
import com.bratador.instrument.BratadorTransformException;
import com.bratador.instrument.TransformContext;

public final class SdkVersionClassVisitor extends ClassVisitor {

    private final TransformContext context;

    /**
     * 插件是否启用
     */
    private final boolean enabled;

    /**
     * Returned by getProjectId in the interceptor. If it is null, constantData stays null and that
     * method is left as it was.
     */
    private final String projectId;

    private final String urlScheme;

    public SdkVersionClassVisitor(final ClassVisitor cv,
                                  final TransformContext context,
                                  final String projectId,
                                  final String urlScheme) {
        super(Opcodes.ASM5, cv);
        this.context = context;
        this.enabled = true;
        this.projectId = projectId;
        this.urlScheme = urlScheme;
    }

    @Override
    public final MethodVisitor visitMethod(final int access, final String name, final String desc,
                                           final String signature, final String[] exceptions) {
        String agentClass = ClassTransformer.AOP_INTERCEPTOR_TYPE.getClassName();
        String currentClass = context.getDotClassName();
        // Both sides are compared in dotted form: Type.getClassName returns dots, and the context
        // supplies getDotClassName.
        if(currentClass.equals(agentClass)) {
            new StringBuilder().append(currentClass).append("  ==  ").append(agentClass);
            context.getLogger().beginSection();
            if (name.equals("isStartAgent")) {
                return new IsStartAgentAdapter(this, super.visitMethod(access, name, desc,
                        signature, exceptions), access, name, desc);
            }
            String constantData = null;
            if (name.equals("getProjectId")) {
                constantData = projectId;
            } else if (name.equals("getUrlScheme")) {
                constantData = urlScheme;
            }
            if(constantData != null){
                return new ConstantReturnAdapter(this, super.visitMethod(access, name, desc,
                        signature, exceptions), access, name, desc, constantData);
            }
         }
        // Methods other than the three named ones, and every method of other classes, go to the
        // plain delegate.
        return super.visitMethod(access, name, desc, signature, exceptions);
    }

    @Override
    public final FieldVisitor visitField(final int access, final String name, final String desc,
                                         final String signature, final Object value) {
        boolean isSdkField = context.getDotClassName()
                .equals(ClassTransformer.AOP_INTERCEPTOR_TYPE.getClassName()) && name.equals(
                "SDK_VERSION");
        if (isSdkField) {
            // A matching version keeps the field as declared; any other value aborts the transform
            // with a BratadorTransformException naming both versions.
            if (value.equals(ClassTransformer.getAgentVersion())) {
                return super.visitField(access, name, desc, signature, value);
            } else {
                throw new BratadorTransformException(
                        "您的shujike-agent版本[" + ClassTransformer.getAgentVersion() + "]"
                                + " 和 bratador-android-sdk版本[" + value + "]不一致!!!");
            }
        } else {
            return super.visitField(access, name, desc, signature, value);
        }
    }

    /**
     * Lets the adapters this visitor creates mark the class as instrumented.
     */
    public final TransformContext getContext() {
        return this.context;
    }
}
