package com.evvania.katalon.core.webui.model;

import java.util.Arrays;
import java.util.Iterator;

import com.evvania.katalon.core.testobject.SelectorMethod;

/**
 * Gives the selector methods that self-healing tries, in a fixed order.
 */
public class WebUiLocatorProvider {

    private final Iterator<SelectorMethod> methods = Arrays.asList(SelectorMethod.XPATH, SelectorMethod.BASIC,
            SelectorMethod.CSS, SelectorMethod.IMAGE, SelectorMethod.SMART_LOCATOR).iterator();

    /**
     * Returns whether a method is left to try.
     */
    public boolean hasNext() {
        return methods.hasNext();
    }

    /**
     * Returns the next method to try.
     */
    public SelectorMethod getNextLocator() {
        return methods.next();
    }
}
