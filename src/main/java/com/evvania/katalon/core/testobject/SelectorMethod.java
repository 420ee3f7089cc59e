package com.evvania.katalon.core.testobject;

/**
 * The ways a test object can be located on a web page.
 */
public enum SelectorMethod {
    BASIC, XPATH, CSS, IMAGE, SMART_LOCATOR
}
