package com.evvania.katalon.core.testobject;

/**
 * A repair that self-healing recorded for a test object whose own locator failed: the locator and
 * method that found it, the method that recovered it and the element's screenshot.
 */
public class BrokenTestObject {

    private final String testObjectId;

    private final String proposedLocator;

    private final SelectorMethod proposedMethod;

    private final SelectorMethod recoveryMethod;

    private final String pathToScreenshot;

    public BrokenTestObject(String testObjectId, String proposedLocator, SelectorMethod proposedMethod,
            SelectorMethod recoveryMethod, String pathToScreenshot) {
        this.testObjectId = testObjectId;
        this.proposedLocator = proposedLocator;
        this.proposedMethod = proposedMethod;
        this.recoveryMethod = recoveryMethod;
        this.pathToScreenshot = pathToScreenshot;
    }

    public String getTestObjectId() {
        return testObjectId;
    }

    public String getProposedLocator() {
        return proposedLocator;
    }

    public SelectorMethod getProposedMethod() {
        return proposedMethod;
    }

    public SelectorMethod getRecoveryMethod() {
        return recoveryMethod;
    }

    public String getPathToScreenshot() {
        return pathToScreenshot;
    }
}
