package com.evvania.katalon.core.webui.common;

import org.apache.commons.lang3.StringUtils;

import com.evvania.katalon.core.testobject.SelectorMethod;
import com.evvania.katalon.core.testobject.TestObject;
import com.evvania.katalon.core.testobject.TestObjectProperty;

/**
 * Builds the CSS selector of a test object.
 */
public class CssLocatorBuilder {

    private CssLocatorBuilder() {
    }

    /**
     * Returns the object's CSS entry when set, else a selector built from its properties: "tag"
     * names the element and every other property but "screenshot" is an attribute equal to its
     * value, e.g. button[name="save"]. Returns null when neither gives a selector.
     */
    public static String buildCssSelectorLocator(TestObject testObject) {
        String css = testObject.getSelectorCollection().get(SelectorMethod.CSS);
        if (StringUtils.isNotBlank(css)) {
            return css;
        }
        StringBuilder selector = new StringBuilder();
        StringBuilder attributes = new StringBuilder();
        for (TestObjectProperty property : testObject.getProperties()) {
            if ("tag".equals(property.getName())) {
                selector.append(property.getValue());
            } else if (!"screenshot".equals(property.getName())) {
                attributes.append('[').append(property.getName()).append("=\"")
                        .append(StringUtils.replaceEach(property.getValue(), new String[] { "\\", "\"" },
                                new String[] { "\\\\", "\\\"" }))
                        .append("\"]");
            }
        }
        String built = selector.append(attributes).toString();
        return built.isEmpty() ? null : built;
    }
}
