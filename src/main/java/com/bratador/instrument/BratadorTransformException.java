/*
 * Unchecked error that the transform code rethrows at every level to stop the build.
 */
package com.bratador.instrument;

public final class BratadorTransformException extends RuntimeException
{
    public BratadorTransformException(String message) {
        super(message);
    }
}
