package com.evvania.katalon.core.webui.common;

import java.util.Collections;
import java.util.List;

import org.openqa.selenium.WebElement;

import com.evvania.katalon.core.testobject.SelectorMethod;
import com.evvania.katalon.core.testobject.TestObject;

/**
 * What one lookup found: the elements, the locator and method that found them and, where one was
 * taken, the path of the element's screenshot.
 */
public class FindElementsResult {

    private final List<WebElement> elements;

    private final String locator;

    private final SelectorMethod locatorMethod;

    private String screenshot;

    private FindElementsResult(List<WebElement> elements, String locator, SelectorMethod locatorMethod,
            String screenshot) {
        this.elements = elements;
        this.locator = locator;
        this.locatorMethod = locatorMethod;
        this.screenshot = screenshot;
    }

    /**
     * An empty result of a lookup by the given method.
     */
    public static FindElementsResult from(SelectorMethod locatorMethod) {
        return from(null, locatorMethod);
    }

    /**
     * An empty result of a lookup by the given locator and method.
     */
    public static FindElementsResult from(String locator, SelectorMethod locatorMethod) {
        return from(Collections.emptyList(), locator, locatorMethod);
    }

    /**
     * The elements found by the given locator and method, with no screenshot.
     */
    public static FindElementsResult from(List<WebElement> elements, String locator, SelectorMethod locatorMethod) {
        return from(elements, locator, locatorMethod, "");
    }

    /**
     * The elements found by the given locator and method, with the screenshot taken of them.
     */
    public static FindElementsResult from(List<WebElement> elements, String locator, SelectorMethod locatorMethod,
            String screenshot) {
        return new FindElementsResult(elements, locator, locatorMethod, screenshot);
    }

    /**
     * The elements found by the test object's own method and selector value.
     */
    public static FindElementsResult from(List<WebElement> elements, TestObject testObject) {
        return from(elements, WebUiCommonHelper.getSelectorValue(testObject), testObject.getSelectorMethod());
    }

    public List<WebElement> getElements() {
        return elements;
    }

    public String getLocator() {
        return locator;
    }

    public SelectorMethod getLocatorMethod() {
        return locatorMethod;
    }

    public String getScreenshot() {
        return screenshot;
    }

    public void setScreenshot(String screenshot) {
        this.screenshot = screenshot;
    }

    /**
     * Returns true when no element was found.
     */
    public boolean isEmpty() {
        return elements == null || elements.isEmpty();
    }
}
