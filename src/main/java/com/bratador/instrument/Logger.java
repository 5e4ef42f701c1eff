/*
 * Logging callbacks shared by the transform, config and context code.
 */
package com.bratador.instrument;

public interface Logger
{
    void beginSection();

    void endSection();

    void logMessage(String msg);

    void logError(Throwable t);
}
