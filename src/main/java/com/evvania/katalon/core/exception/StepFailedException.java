package com.evvania.katalon.core.exception;

/**
 * Thrown when a step cannot be carried out, for example when a test object gives no locator.
 */
public class StepFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StepFailedException(String message) {
        super(message);
    }
}
