package com.evvania.katalon.core.webui.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

import com.evvania.katalon.core.testobject.SelectorMethod;
import com.evvania.katalon.core.testobject.TestObject;
import com.evvania.katalon.core.testobject.TestObjectProperty;
import com.evvania.katalon.core.webui.driver.DriverFactory;

/**
 * Locator and frame helpers shared by the web UI lookups.
 */
public class WebUiCommonHelper {

    private WebUiCommonHelper() {
    }

    /**
     * Returns the Selenium locator of the test object for a BASIC, XPATH or CSS lookup, or null
     * when the object gives nothing to build it from.
     */
    public static By buildLocator(TestObject testObject, SelectorMethod method) {
        String value = getSelectorValue(testObject, method);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        switch (method) {
        case CSS:
            return By.cssSelector(value);
        case BASIC:
        case XPATH:
            return By.xpath(value);
        default:
            return null;
        }
    }

    /**
     * Returns the value that the test object's own selector method locates by.
     */
    public static String getSelectorValue(TestObject testObject) {
        return getSelectorValue(testObject, testObject.getSelectorMethod());
    }

    /**
     * Returns the value that the given method locates the test object by: the smart collection's
     * entry for SMART_LOCATOR, the built CSS selector for CSS, the BASIC entry or else an XPath
     * built from the properties for BASIC, and the collection's entry otherwise.
     */
    public static String getSelectorValue(TestObject testObject, SelectorMethod method) {
        switch (method) {
        case SMART_LOCATOR:
            return testObject.getSmartSelectorCollection().get(method);
        case CSS:
            return CssLocatorBuilder.buildCssSelectorLocator(testObject);
        case BASIC:
            String basic = testObject.getSelectorCollection().get(method);
            return StringUtils.isNotBlank(basic) ? basic : buildXPathFromProperties(testObject);
        default:
            return testObject.getSelectorCollection().get(method);
        }
    }

    /**
     * "tag" names the element and every other property but "screenshot" is an attribute equal to
     * its value, e.g. //button[@name='save']; null when there is no such property.
     */
    private static String buildXPathFromProperties(TestObject testObject) {
        String tag = "*";
        List<String> conditions = new ArrayList<>();
        for (TestObjectProperty property : testObject.getProperties()) {
            if ("tag".equals(property.getName())) {
                tag = property.getValue();
            } else if (!"screenshot".equals(property.getName())) {
                String quote = property.getValue().contains("'") ? "\"" : "'";
                conditions.add("@" + property.getName() + "=" + quote + property.getValue() + quote);
            }
        }
        if ("*".equals(tag) && conditions.isEmpty()) {
            return null;
        }
        return "//" + tag + (conditions.isEmpty() ? "" : "[" + String.join(" and ", conditions) + "]");
    }

    /**
     * Returns true when the page defines the smart-locator object whose function the finder calls.
     */
    public static boolean ableExecuteWithSmartLocator(WebDriver webDriver) {
        return webDriver instanceof JavascriptExecutor && Boolean.TRUE.equals(((JavascriptExecutor) webDriver)
                .executeScript("return typeof katalonSmartLocator !== 'undefined'"
                        + " && typeof katalonSmartLocator.find_element_by_smart_locator === 'function';"));
    }

    /**
     * Enters the frames that hold the test object, outermost first. A parent that is not a shadow
     * root host is the frame that holds its child. Returns true when it switched into a frame.
     */
    public static boolean switchToParentFrame(WebDriver webDriver, TestObject testObject) {
        List<TestObject> frames = new ArrayList<>();
        for (TestObject child = testObject; child.getParentObject() != null; child = child.getParentObject()) {
            if (!child.isParentObjectShadowRoot()) {
                frames.add(child.getParentObject());
            }
        }
        if (frames.isEmpty()) {
            return false;
        }
        Collections.reverse(frames);
        webDriver.switchTo().defaultContent();
        for (TestObject frame : frames) {
            webDriver.switchTo().frame(webDriver.findElement(buildLocator(frame, frame.getSelectorMethod())));
        }
        return true;
    }

    /**
     * Leaves every frame of the current driver.
     */
    public static void switchToDefaultContent() {
        DriverFactory.getWebDriver().switchTo().defaultContent();
    }
}
