package com.evvania.katalon.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs keyword messages through java.util.logging, under the name of the class that asked for it.
 */
public class KeywordLogger {

    private final Logger logger;

    private KeywordLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Returns a logger named after the given class.
     */
    public static KeywordLogger getInstance(Class<?> clazz) {
        return new KeywordLogger(Logger.getLogger(clazz.getName()));
    }

    /**
     * Logs a debug message, at level FINE.
     */
    public void logDebug(String message) {
        logger.fine(message);
    }

    /**
     * Logs an information message.
     */
    public void logInfo(String message) {
        logger.info(message);
    }

    /**
     * Logs a warning.
     */
    public void logWarning(String message) {
        logger.warning(message);
    }

    /**
     * Logs a warning with the throwable that caused it.
     */
    public void logWarning(String message, Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);
    }
}
