/*
 * Copies the class name and superclass name of the visited class into the TransformContext. It has
 * no delegate visitor, so every event after the header is dropped and nothing is written out.
 */
package com.bratador.hook;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import com.bratador.instrument.TransformContext;

public final class ClassNameVisitor extends ClassVisitor {

    private final TransformContext context;

    public ClassNameVisitor(TransformContext context) {
        super(Opcodes.ASM5);
        this.context = context;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        context.setClassName(name);
        context.setSuperName(superName);
    }
}
