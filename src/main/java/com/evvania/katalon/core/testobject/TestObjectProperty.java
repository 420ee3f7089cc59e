package com.evvania.katalon.core.testobject;

/**
 * A named property of a test object, such as its tag or one of its attributes.
 */
public class TestObjectProperty {

    private final String name;

    private final String value;

    public TestObjectProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
