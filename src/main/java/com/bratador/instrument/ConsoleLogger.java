/*
 * Logger that prints messages and errors to standard error; the section calls do nothing whether
 * verbose is set or not.
 */
package com.bratador.instrument;

public final class ConsoleLogger implements Logger
{
    public final void beginSection() {
        if (TransformConfig.verbose);

    }

    public final void endSection() {
        if (TransformConfig.verbose);

    }

    public final void logMessage(String message) {
        System.err.println(message);
    }

    public final void logError(Throwable error) {
        System.err.println(error);
    }
}
