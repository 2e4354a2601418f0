/*
 * Crash reporter contract: setup, key-value parameters and log messages.
 */
package com.evriren.analytics;

public interface ICrashlytics
{
    void init();

    /**
     * params are "key|value|key|value".
     */
    void setParams(String params);

    void logMessage(String message);
}
