package com.evvania.katalon.core.webui.driver;

import org.openqa.selenium.WebDriver;

/**
 * Holds the web driver of the current run.
 */
public class DriverFactory {

    private static volatile WebDriver webDriver;

    private DriverFactory() {
    }

    /**
     * Returns the driver of the current run, or null before one is set.
     */
    public static WebDriver getWebDriver() {
        return webDriver;
    }

    /**
     * Makes a driver that the caller opened the driver of the current run.
     */
    public static void changeWebDriver(WebDriver driver) {
        webDriver = driver;
    }
}
