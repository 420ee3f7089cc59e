package com.evvania.katalon.core.keyword.internal;

/**
 * What the keyword being run is, and what it did: set by the caller that runs keywords, read by
 * the web UI lookups.
 */
public class KeywordExecutionContext {

    private static volatile boolean runningWebUI;

    private static volatile String runningKeyword;

    private static volatile boolean hasHealedSomeObjects;

    private KeywordExecutionContext() {
    }

    /**
     * Returns whether the current run is a web UI run.
     */
    public static boolean isRunningWebUI() {
        return runningWebUI;
    }

    public static void setRunningWebUI(boolean runningWebUI) {
        KeywordExecutionContext.runningWebUI = runningWebUI;
    }

    /**
     * Returns the name of the keyword being run.
     */
    public static String getRunningKeyword() {
        return runningKeyword;
    }

    public static void setRunningKeyword(String runningKeyword) {
        KeywordExecutionContext.runningKeyword = runningKeyword;
    }

    /**
     * Returns whether self-healing repaired at least one object during this run.
     */
    public static boolean hasHealedSomeObjects() {
        return hasHealedSomeObjects;
    }

    public static void setHasHealedSomeObjects(boolean hasHealedSomeObjects) {
        KeywordExecutionContext.hasHealedSomeObjects = hasHealedSomeObjects;
    }
}
