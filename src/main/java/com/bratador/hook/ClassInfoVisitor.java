/*
 * Records the visited class's internal name and direct superclass name in the shared
 * TransformContext, then passes the class header on unchanged to the next visitor in the chain.
 */
package com.bratador.hook;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import com.bratador.instrument.TransformContext;

public final class ClassInfoVisitor extends ClassVisitor {

    private final TransformContext context;

    public ClassInfoVisitor(ClassVisitor cv, TransformContext context) {
        super(Opcodes.ASM5, cv);
        this.context = context;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // The names are stored before the header is forwarded, so visitors further down the chain
        // can read this class's names from the context in their own visit.
        context.setClassName(name);
        context.setSuperName(superName);
        super.visit(version, access, name, signature, superName, interfaces);
    }
}
