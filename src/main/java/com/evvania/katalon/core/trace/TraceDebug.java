package com.evvania.katalon.core.trace;

import java.util.logging.Logger;

/**
 * The trace recorder's debug log, written through java.util.logging at level FINE.
 */
public class TraceDebug {

    private static final Logger LOGGER = Logger.getLogger(TraceDebug.class.getName());

    private TraceDebug() {
    }

    /**
     * Writes one line to the debug log.
     */
    public static void writeLine(String text) {
        LOGGER.fine(text);
    }
}
