/*
 * Value object holding a class name, method name and descriptor parsed from text like
 * 'com.a.B.run(I)V', with equality and hashing over those three parts. parse takes the descriptor
 * from the last '(' and splits the rest at its last '.' into class and method. The target class
 * set afterwards is left out of equals, hashCode and toString.
 */
package com.bratador.instrument;

public final class MethodReference
{
    private final String className;
    private final String methodName;
    private final String descriptor;
    private       String targetClass;

    private MethodReference(String className, String methodName, String descriptor) {
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
    }

    public final void setTargetClass(String className) {
        this.targetClass = className;
    }

    static MethodReference parse(String value) {
        try {
            String descriptor = "";
            // With no '(' the whole value is the qualified name and the descriptor stays empty,
            // e.g. 'a.B.run' gives class 'a.B', method 'run', descriptor ''.
            int parenIndex = value.lastIndexOf('(');
            if (parenIndex == -1) {
                parenIndex = value.length();
            } else {
                descriptor = value.substring(parenIndex);
            }

            String qualifiedName = value.substring(0, parenIndex);
            // A value with no dot gives -1 and substring throws, which is rethrown below with the
            // input text.
            int dotIndex = qualifiedName.lastIndexOf('.');
            // parenIndex equals qualifiedName's length, so the method name runs from after the
            // last dot to the end, e.g. 'com.a.B.run(I)V' gives 'com.a.B', 'run' and '(I)V'.
            return new MethodReference(qualifiedName.substring(0, dotIndex), qualifiedName.substring(dotIndex + 1, parenIndex), descriptor);
        } catch (Exception e) {
            throw new RuntimeException("Error parsing " + value, e);
        }
    }

    public final String getClassName() {
        return this.className;
    }

    public final String getMethodName() {
        return this.methodName;
    }

    public final String getDescriptor() {
        return this.descriptor;
    }

    public final int hashCode() {
        int prime = 31;
        // Combines class name, descriptor and method name, counting null as 0, over the same
        // fields equals compares, so equal references hash alike.
        int result = (this.className == null ? 0 : this.className.hashCode()) + prime;
        result = prime * result + (this.descriptor == null ? 0 : this.descriptor.hashCode());
        result = prime * result + (this.methodName == null ? 0 : this.methodName.hashCode());
        return result;
    }

    /**
     * Fields are compared null-safe in the same order hashCode uses them; targetClass plays no
     * part.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (this.getClass() != obj.getClass()) {
            return false;
        } else {
            MethodReference other = (MethodReference)obj;
            if (this.className == null) {
                if (other.className != null) {
                    return false;
                }
            } else if (!this.className.equals(other.className)) {
                return false;
            }

            if (this.descriptor == null) {
                if (other.descriptor != null) {
                    return false;
                }
            } else if (!this.descriptor.equals(other.descriptor)) {
                return false;
            }

            if (this.methodName == null) {
                if (other.methodName != null) {
                    return false;
                }
            } else if (!this.methodName.equals(other.methodName)) {
                return false;
            }

            return true;
        }
    }

    /**
     * Null parts print as 'null'; with an empty descriptor the result is just class.method.
     */
    public final String toString() {
        return this.className + '.' + this.methodName + this.descriptor;
    }
}
