/*
 * Per-class state shared by the visitor chain during one transform pass: the class name, super
 * name, interfaces, and whether any visitor changed the class. setSuperName also classifies the
 * class as an Activity or Fragment subclass by its direct superclass. reset must run before each
 * class, since one instance is reused for every class a ClassTransformer handles.
 */
package com.bratador.instrument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.commons.Method;

public final class TransformContext
{
    private final TransformConfig config;
    private final Logger           logger;
    private boolean instrumented;
    private boolean isActivity;
    private boolean isFragment;
    private String  className;
    private String  superName;
    private String[] interfaces;
    /**
     * Direct superclass names, in internal form, that mark a class as a fragment.
     */
    private static Set FRAGMENT_SUPERS      = new HashSet();
    private static HashMap METHOD_MAPPINGS    = new HashMap();
    private         boolean     pending        = false;
    private final   ArrayList pendingMethods = new ArrayList();
    static {
        FRAGMENT_SUPERS.add("android/support/v4/app/Fragment");
        FRAGMENT_SUPERS.add("android/app/Fragment");
        // Keyed by ASM Method, which compares by name and descriptor.
        METHOD_MAPPINGS.put(new Method("onResume", "()V"), new Method("onFragmentResume", "(Ljava/lang/Object;)V"));
    }
    public TransformContext(TransformConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }
    public final Logger getLogger() {
        return this.logger;
    }
    /**
     * Clears the per-class fields but leaves the pending flag and pending list as they are.
     */
    public final void reset() {
        this.instrumented = false;
        this.isActivity = false;
        this.isFragment = false;
        this.className = null;
        this.superName = null;
        this.interfaces = null;
    }
    public final void markInstrumented() {
        this.instrumented = true;
    }

    public final boolean isInstrumented() {
        return this.instrumented;
    }

    public final void setClassName(String name) {
        this.className = name;
    }

    public final String getClassName() {
        return this.className;
    }

    public final String getDotClassName() {
        // Turns an internal name like 'a/b/C' into 'a.b.C'; it throws if no class name has been
        // set.
        return this.className.replaceAll("/", ".");
    }

    public final void setSuperName(String superName) {
        this.superName = superName;
        if(null != superName) {
            // Only the direct superclass counts, so a class extending a subclass of Activity is
            // not marked; a null super name leaves the flags that reset set to false.
            this.isActivity = "android/app/Activity".equals(superName);
            this.isFragment = FRAGMENT_SUPERS.contains(superName);
        }
    }

    public final String getSuperName() {
        return this.superName;
    }

    public final boolean isActivity() {
        return this.isActivity;
    }
}
