package com.evvania.katalon.core.testobject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.WebElement;

/**
 * An element of the application under test, described by its selectors, properties and smart
 * XPaths. A parent object is either the frame that holds this one or, when
 * {@link #isParentObjectShadowRoot()}, the host whose shadow root holds it.
 */
public class TestObject {

    private final String objectId;

    private SelectorMethod selectorMethod = SelectorMethod.BASIC;

    private final Map<SelectorMethod, String> selectorCollection = new EnumMap<>(SelectorMethod.class);

    private final Map<SelectorMethod, String> smartSelectorCollection = new EnumMap<>(SelectorMethod.class);

    private final List<TestObjectProperty> properties = new ArrayList<>();

    private final List<TestObjectXpath> xpaths = new ArrayList<>();

    private TestObject parentObject;

    private boolean parentObjectShadowRoot;

    private WebElement cachedWebElement;

    public TestObject(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }

    public SelectorMethod getSelectorMethod() {
        return selectorMethod;
    }

    public void setSelectorMethod(SelectorMethod selectorMethod) {
        this.selectorMethod = selectorMethod;
    }

    public Map<SelectorMethod, String> getSelectorCollection() {
        return selectorCollection;
    }

    public Map<SelectorMethod, String> getSmartSelectorCollection() {
        return smartSelectorCollection;
    }

    public List<TestObjectProperty> getProperties() {
        return properties;
    }

    public List<TestObjectXpath> getXpaths() {
        return xpaths;
    }

    public TestObject getParentObject() {
        return parentObject;
    }

    /**
     * Sets the frame, or the shadow root's host, that holds this object.
     */
    public void setParentObject(TestObject parentObject, boolean parentObjectShadowRoot) {
        this.parentObject = parentObject;
        this.parentObjectShadowRoot = parentObjectShadowRoot;
    }

    public boolean isParentObjectShadowRoot() {
        return parentObjectShadowRoot;
    }

    public WebElement getCachedWebElement() {
        return cachedWebElement;
    }

    public void setCachedWebElement(WebElement cachedWebElement) {
        this.cachedWebElement = cachedWebElement;
    }

    /**
     * Returns a copy of this object without its cached element; the collections are copied, the
     * parent is shared.
     */
    public TestObject copy() {
        TestObject copy = new TestObject(objectId);
        copy.selectorMethod = selectorMethod;
        copy.selectorCollection.putAll(selectorCollection);
        copy.smartSelectorCollection.putAll(smartSelectorCollection);
        copy.properties.addAll(properties);
        copy.xpaths.addAll(xpaths);
        copy.parentObject = parentObject;
        copy.parentObjectShadowRoot = parentObjectShadowRoot;
        return copy;
    }
}
