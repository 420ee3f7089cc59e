/*
 * Runs WebUiElementFinder against pages that BrowserTestBase serves to headless Chromium, covering
 * XPath, CSS, properties, cached elements, shadow-root parents inside frames, smart XPaths, images
 * and the smart locator. Each test loads its page through load, which registers a new path, so
 * tests share the browser but not page content. The object helper builds a test object whose
 * chosen selector method matches its one selector-collection entry.
 */
package com.evvania.katalon.core.webui.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebElement;

import com.evvania.katalon.core.exception.StepFailedException;
import com.evvania.katalon.core.testobject.SelectorMethod;
import com.evvania.katalon.core.testobject.TestObject;
import com.evvania.katalon.core.testobject.TestObjectProperty;
import com.evvania.katalon.core.testobject.TestObjectXpath;
import com.evvania.katalon.core.webui.BrowserTestBase;
import com.evvania.katalon.core.webui.common.FindElementsResult;
import com.evvania.katalon.core.webui.exception.WebElementNotFoundException;

class WebUiElementFinderTest extends BrowserTestBase {

    /**
     * FORM has two buttons, so a CSS "button" lookup matches two elements. The input value holds
     * an apostrophe to test a property value with a single quote in it.
     */
    static final String FORM = "<div id='app'><input name='q' value=\"it's\">"
            + "<button id='save' name='save'>Save</button><button id='cancel'>Cancel</button></div>";

    /**
     * JUnit makes a new test instance per test method by default, so each test gets its own
     * finder.
     */
    private final WebUiElementFinder finder = new WebUiElementFinder();

    /**
     * Ids are built from method and locator, so each case gets its own id, and that id appears in
     * not-found messages.
     */
    static TestObject object(SelectorMethod method, String value) {
        TestObject testObject = new TestObject("Page/" + method + "/" + value);
        testObject.setSelectorMethod(method);
        testObject.getSelectorCollection().put(method, value);
        return testObject;
    }

    private WebElement find(TestObject testObject) throws Exception {
        return finder.findElement(new FindElementParams(driver, testObject));
    }

    @Test
    void findsByXPathCssAndProperties() throws Exception {
        load(FORM);
        assertEquals("Save", find(object(SelectorMethod.XPATH, "//button[@name='save']")).getText());
        assertEquals("Cancel", find(object(SelectorMethod.CSS, "#cancel")).getText());

        // No selector method is set, and the test expects the tag and id properties to find Cancel
        // even with a screenshot property present. It expects the same button after switching to
        // CSS, which has no stored CSS value.
        TestObject byProperties = new TestObject("Page/byProperties");
        byProperties.getProperties().add(new TestObjectProperty("tag", "button"));
        byProperties.getProperties().add(new TestObjectProperty("id", "cancel"));
        byProperties.getProperties().add(new TestObjectProperty("screenshot", "ignored.png"));
        assertEquals("Cancel", find(byProperties).getText());
        byProperties.setSelectorMethod(SelectorMethod.CSS);
        assertEquals("Cancel", find(byProperties).getText());

        TestObject quoted = new TestObject("Page/quoted");
        quoted.getProperties().add(new TestObjectProperty("value", "it's"));
        assertEquals("q", find(quoted).getAttribute("name"));
        // The CSS selector "button" matches both Save and Cancel, so findElements must return both
        // elements, not only the first.
        assertEquals(2, finder.findElements(new FindElementParams(driver, object(SelectorMethod.CSS, "button"))).size());
    }

    /**
     * A locator that matches nothing must raise WebElementNotFoundException with the locator text
     * in its message, while an object with no locator must raise a plain StepFailedException.
     */
    @Test
    void notFoundAndNoLocatorFailDifferently() {
        load(FORM);
        WebElementNotFoundException notFound = assertThrows(WebElementNotFoundException.class,
                () -> find(object(SelectorMethod.XPATH, "//button[@id='gone']")));
        assertTrue(notFound.getMessage().contains("//button[@id='gone']"), notFound.getMessage());

        StepFailedException noLocator = assertThrows(StepFailedException.class,
                () -> find(new TestObject("Page/empty")));
        // assertThrows also accepts subclasses, so only this exact-class check rules out
        // WebElementNotFoundException, which is itself a StepFailedException.
        assertEquals(StepFailedException.class, noLocator.getClass());
    }

    /**
     * The cached element must come back as the same instance even though the XPath matches
     * nothing.
     */
    @Test
    void returnsTheCachedElementFirst() throws Exception {
        load(FORM);
        WebElement cached = driver.findElement(By.id("cancel"));
        TestObject testObject = object(SelectorMethod.XPATH, "//button[@id='gone']");
        testObject.setCachedWebElement(cached);
        assertSame(cached, find(testObject));
    }

    @Test
    void findsInsideShadowRootsAndTheirFrames() throws Exception {
        String shadowHost = "<div id='host'></div><script>document.getElementById('host').attachShadow({mode: 'open'})"
                + ".innerHTML = '<button class=\"inner\">Inside</button>';</script>";
        load(shadowHost);
        TestObject host = object(SelectorMethod.XPATH, "//div[@id='host']");
        TestObject child = object(SelectorMethod.CSS, "button.inner");
        // The child's parent is the shadow host, passed with true; later the host's parent is the
        // iframe, passed with false.
        child.setParentObject(host, true);
        assertEquals("Inside", find(child).getText());

        // The shadow page is served at a fixed path so the iframe's relative src can load it.
        PAGES.put("/shadow.html", new String[] { "text/html", shadowHost });
        load("<iframe id='frame' src='/shadow.html'></iframe>");
        host.setParentObject(object(SelectorMethod.CSS, "#frame"), false);
        TestObject framedChild = object(SelectorMethod.CSS, "button.inner");
        framedChild.setParentObject(host, true);
        WebElement found = find(framedChild);
        // The found element lives in the frame's document, and this switch by name works only from
        // the top document. So the finder must return the driver there after the lookup.
        driver.switchTo().frame("frame");
        assertEquals("Inside", found.getText());
        driver.switchTo().defaultContent();

        // Inside the frame the host XPath matches nothing, so the child lookup must fail with
        // WebElementNotFoundException.
        TestObject goneHost = object(SelectorMethod.XPATH, "//div[@id='gone']");
        goneHost.setParentObject(object(SelectorMethod.CSS, "#frame"), false);
        TestObject missingHost = object(SelectorMethod.CSS, "button.inner");
        missingHost.setParentObject(goneHost, true);
        assertThrows(WebElementNotFoundException.class, () -> find(missingHost));
        // The page inside the frame has no #frame element, so this count of 1 shows the failed
        // lookup switched back out of the frame.
        assertEquals(1, driver.findElements(By.id("frame")).size(), "left inside the frame");
    }

    @Test
    void smartXPathsTakeTheFirstMatchAndItsScreenshot() throws Exception {
        load(FORM);
        // The main XPath and the first smart XPath match nothing. idRelative matches Cancel
        // (button[2]) and position would match Save, so getting Cancel shows the first match in
        // list order wins.
        TestObject testObject = object(SelectorMethod.XPATH, "//button[@id='gone']");
        testObject.getXpaths().add(new TestObjectXpath("xpath:attributes", "//button[@id='old']"));
        testObject.getXpaths().add(new TestObjectXpath("xpath:idRelative", "//*[@id='app']/button[2]"));
        testObject.getXpaths().add(new TestObjectXpath("xpath:position", "/html/body/div/button[1]"));

        // With true as the last argument, the result must also hold a screenshot file named after
        // the part of the XPath's name after the colon, here _idRelative.png, and that file must
        // not be empty.
        FindElementsResult result = finder.findElementsBySelectedMethod(driver, testObject, SelectorMethod.XPATH, true);
        assertEquals("Cancel", result.getElements().get(0).getText());
        assertEquals("//*[@id='app']/button[2]", result.getLocator());
        assertTrue(result.getScreenshot().endsWith("_idRelative.png"), result.getScreenshot());
        assertTrue(new File(result.getScreenshot()).length() > 0);
    }

    @Test
    void findsByImage() throws Exception {
        String logo = "<p>Top</p><div id='logo' style='width:60px;height:30px;background:#c33;color:#fff'>LOGO</div>";
        load(logo);
        File picture = projectDir.resolve("logo.png").toFile();
        // A screenshot of the logo element, saved in the project folder, serves as the template
        // image.
        Files.write(picture.toPath(), driver.findElement(By.id("logo")).getScreenshotAs(OutputType.BYTES));

        // A 120px spacer moves the logo away from where it was captured, so the image match must
        // not depend on position.
        load("<div style='height:120px'></div>" + logo);
        assertEquals("logo", find(object(SelectorMethod.IMAGE, picture.getPath())).getAttribute("id"));
        // The IMAGE value is empty, and the test expects the screenshot property's path to be used
        // instead.
        TestObject byProperty = object(SelectorMethod.IMAGE, "");
        byProperty.getProperties().add(new TestObjectProperty("screenshot", picture.getPath()));
        assertEquals("logo", find(byProperty).getAttribute("id"));

        load("<p>No logo here</p>");
        // With no logo on the page, the image search must return an empty list rather than throw.
        List<WebElement> none = finder.findElements(new FindElementParams(driver, object(SelectorMethod.IMAGE,
                picture.getPath())));
        assertTrue(none.isEmpty());
    }

    @Test
    void smartLocatorRunsThePageScriptElseXPath() throws Exception {
        // The XPath names Cancel and the smart locator value #save names Save, so the returned
        // text shows which path ran.
        TestObject testObject = object(SelectorMethod.XPATH, "//button[@id='cancel']");
        testObject.getSmartSelectorCollection().put(SelectorMethod.SMART_LOCATOR, "#save");
        testObject.setSelectorMethod(SelectorMethod.SMART_LOCATOR);

        // With smart-locator.js on the page the smart locator is expected to find Save.
        load(FORM + "<script src='/smart-locator.js'></script>");
        assertEquals("Save", find(testObject).getText());

        // Without the script the same object must fall back to its XPath and find Cancel.
        load(FORM);
        assertEquals("Cancel", find(testObject).getText());
    }
}
