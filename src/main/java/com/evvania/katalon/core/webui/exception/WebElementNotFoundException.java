/*
 * Builds a step failure whose message names the test object id and the locator that matched
 * nothing on the page.
 */
package com.evvania.katalon.core.webui.exception;

import java.text.MessageFormat;

import org.openqa.selenium.By;

import com.evvania.katalon.core.exception.StepFailedException;
import com.evvania.katalon.core.webui.constants.StringConstants;

/**
 * Thrown when no element on the page matches a test object's locator.
 */
public class WebElementNotFoundException extends StepFailedException {

    private static final long serialVersionUID = 1L;

    public WebElementNotFoundException(String objectId, String locator) {
        super(MessageFormat.format(StringConstants.EXC_WEB_ELEMENT_W_ID_NOT_FOUND, objectId, locator));
    }

    public WebElementNotFoundException(String objectId, By locator) {
        // String.valueOf turns a null By into the text "null" rather than failing, then the string
        // constructor builds the message.
        this(objectId, String.valueOf(locator));
    }
}
