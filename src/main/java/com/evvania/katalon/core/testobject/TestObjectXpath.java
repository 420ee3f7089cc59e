package com.evvania.katalon.core.testobject;

/**
 * A smart XPath of a test object; its name is the XPath kind, such as "xpath:idRelative".
 */
public class TestObjectXpath {

    private final String name;

    private final String value;

    public TestObjectXpath(String name, String value) {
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
