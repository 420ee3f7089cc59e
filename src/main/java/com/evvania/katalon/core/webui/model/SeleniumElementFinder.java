package com.evvania.katalon.core.webui.model;

import java.util.List;

import org.openqa.selenium.WebElement;

/**
 * Finds the web elements that a set of lookup parameters describes.
 *
 * @param <T> the lookup parameters
 */
public interface SeleniumElementFinder<T> {

    /**
     * Returns the first element found.
     */
    WebElement findElement(T params) throws Exception;

    /**
     * Returns every element found.
     */
    List<WebElement> findElements(T params) throws Exception;
}
