/*
 * Pairs, in final fields set once at construction, the driver to search with and the test object
 * to find; the tests pass it to the finder's findElement and findElements.
 */
package com.evvania.katalon.core.webui.model;

import org.openqa.selenium.WebDriver;

import com.evvania.katalon.core.testobject.TestObject;

/**
 * The driver to search with and the test object to find.
 */
public class FindElementParams {

    private final WebDriver webDriver;

    private final TestObject testObject;

    public FindElementParams(WebDriver webDriver, TestObject testObject) {
        this.webDriver = webDriver;
        this.testObject = testObject;
    }

    public WebDriver getWebDriver() {
        return webDriver;
    }

    public TestObject getTestObject() {
        return testObject;
    }
}
