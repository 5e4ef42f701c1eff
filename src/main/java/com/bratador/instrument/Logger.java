package com.bratador.instrument;

/**
 * Sink for transform diagnostics, with section markers plus plain messages and errors.
 */
public abstract interface Logger
{
    public abstract void beginSection();

    public abstract void endSection();

    public abstract void logMessage(String msg);

    public abstract void logError(Throwable t);
}
