/*
 * Tests the self-healing element finder against a live browser page. Each test loads markup,
 * builds a test object whose primary locator misses, and calls the finder. It then checks the
 * element that comes back and the broken-test-objects.json entries written under the project's
 * Reports and self-healing folders. The per-test hooks reset the static keyword context to a
 * running WebUI "click" with nothing healed, and clear the JVM-wide system properties that some
 * tests set, so no test sees another's settings.
 */
package com.evvania.katalon.core.webui.model;

import static com.evvania.katalon.core.webui.model.WebUiElementFinderTest.FORM;
import static com.evvania.katalon.core.webui.model.WebUiElementFinderTest.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebElement;

import com.evvania.katalon.core.configuration.RunConfiguration;
import com.evvania.katalon.core.keyword.internal.KeywordExecutionContext;
import com.evvania.katalon.core.testobject.SelectorMethod;
import com.evvania.katalon.core.testobject.TestObject;
import com.evvania.katalon.core.testobject.TestObjectXpath;
import com.evvania.katalon.core.webui.BrowserTestBase;
import com.evvania.katalon.core.webui.common.internal.SelfHealingController;
import com.google.gson.Gson;

class WebUiElementFinderWithSelfHealingTest extends BrowserTestBase {

    /**
     * JUnit Jupiter creates a new test instance per test method by default, so each test gets its
     * own finder.
     */
    private final WebUiElementFinderWithSelfHealing finder = new WebUiElementFinderWithSelfHealing();

    @BeforeEach
    void startWebUiRun() {
        KeywordExecutionContext.setRunningWebUI(true);
        // "click" is the keyword the excluded-keywords test names in its list, so it is what that
        // test switches off.
        KeywordExecutionContext.setRunningKeyword("click");
        // Cleared so the assertion that healing set this flag is not satisfied by an earlier test.
        KeywordExecutionContext.setHasHealedSomeObjects(false);
    }

    @AfterEach
    void clearSettings() {
        // System properties outlive the test, so a leftover exclusion or XPath priority would
        // silently change later tests.
        System.clearProperty(RunConfiguration.EXCLUDED_KEYWORDS);
        System.clearProperty(RunConfiguration.XPATHS_PRIORITY);
    }

    /**
     * Goes straight to the finder as if the object's own locator had already failed in the current
     * keyword.
     */
    private List<WebElement> heal(TestObject testObject) throws Exception {
        return finder.findElements(new FindElementParams(driver, testObject));
    }

    /** The entries of the data file in the folder. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> entries(Path folder) throws Exception {
        // Throws if the folder has no data file; Gson gives each entry back as a map of field name
        // to value.
        return new Gson().fromJson(Files.readString(folder.resolve("broken-test-objects.json")), List.class);
    }

    private Path reports() {
        return projectDir.resolve("Reports");
    }

    private Path selfHealing() {
        return projectDir.resolve("self-healing");
    }

    @Test
    void healsWithARecordedRepairSkippingBlankOnes() throws Exception {
        // Two repairs are registered for the same object: the first has a blank locator and no
        // screenshot and must be passed over; the second points at "#save" with a real screenshot.
        load(FORM);
        TestObject testObject = object(SelectorMethod.XPATH, "//button[@id='old-save']");
        File shot = selfHealing().resolve("screenshots/earlier.png").toFile();
        Files.createDirectories(shot.getParentFile().toPath());
        // A real screenshot of the target button, so the copied file in Reports can be checked.
        Files.write(shot.toPath(), driver.findElement(By.id("save")).getScreenshotAs(OutputType.BYTES));
        SelfHealingController.registerBrokenTestObject(testObject, " ", SelectorMethod.CSS, SelectorMethod.CSS,
                "", selfHealing().toString());
        SelfHealingController.registerBrokenTestObject(testObject, "#save", SelectorMethod.CSS, SelectorMethod.CSS,
                "self-healing/screenshots/earlier.png", selfHealing().toString());

        assertEquals("Save", heal(testObject).get(0).getText());
        Map<String, String> entry = entries(reports()).get(0);
        // Only the usable repair is reported, and its screenshot path moves from self-healing/ to
        // Reports/ with the file copied along.
        assertEquals(1, entries(reports()).size());
        assertEquals("#save", entry.get("proposedLocator"));
        assertEquals("Reports/screenshots/earlier.png", entry.get("pathToScreenshot"));
        assertTrue(reports().resolve("screenshots/earlier.png").toFile().isFile());
        // Both registrations remain in the self-healing store after healing.
        assertEquals(2, entries(selfHealing()).size());
    }

    @Test
    void aStaleRepairFallsThroughToTheOtherLocators() throws Exception {
        // The recorded repair "//p[@id='sum']" matches nothing, so healing must go on to the
        // object's own CSS locator "#total".
        load("<p id='total'>42</p>");
        TestObject testObject = object(SelectorMethod.XPATH, "//p[@id='amount']");
        testObject.getSelectorCollection().put(SelectorMethod.CSS, "#total");
        SelfHealingController.registerBrokenTestObject(testObject, "//p[@id='sum']", SelectorMethod.XPATH,
                SelectorMethod.XPATH, "", selfHealing().toString());

        assertEquals("42", heal(testObject).get(0).getText());
        assertEquals("#total", entries(reports()).get(0).get("proposedLocator"));
    }

    @Test
    void aFailingPlainXPathFallsThroughToTheSmartXPaths() throws Exception {
        // The CSS primary and the plain XPath both miss; only the smart XPath of kind
        // xpath:position, /html/body/a[2], reaches the second link, "About".
        load("<a href='#'>Home</a><a href='#'>About</a>");
        TestObject testObject = object(SelectorMethod.CSS, "a.about");
        testObject.getSelectorCollection().put(SelectorMethod.XPATH, "//a[@id='about']");
        testObject.getXpaths().add(new TestObjectXpath("xpath:position", "/html/body/a[2]"));

        assertEquals("About", heal(testObject).get(0).getText());
        assertEquals("/html/body/a[2]", entries(reports()).get(0).get("proposedLocator"));
    }

    @Test
    void healsWithTheOtherLocatorsAndRecordsIt() throws Exception {
        load(FORM);
        TestObject testObject = object(SelectorMethod.XPATH, "//button[@id='old-save']");
        testObject.getSelectorCollection().put(SelectorMethod.CSS, "#save");

        assertEquals("Save", heal(testObject).get(0).getText());
        assertTrue(KeywordExecutionContext.hasHealedSomeObjects());
        // The same entry must appear in both folders, and its screenshot path is relative to the
        // project and lies under that folder.
        for (Path folder : new Path[] { reports(), selfHealing() }) {
            Map<String, String> entry = entries(folder).get(0);
            assertEquals(testObject.getObjectId(), entry.get("testObjectId"));
            assertEquals("#save", entry.get("proposedLocator"));
            assertEquals("CSS", entry.get("proposedMethod"));
            assertEquals("CSS", entry.get("recoveryMethod"));
            assertTrue(projectDir.resolve(entry.get("pathToScreenshot")).toFile().length() > 0, entry.toString());
            assertTrue(entry.get("pathToScreenshot").startsWith(projectDir.relativize(folder).toString()));
        }

        // Healing the same object again must not add a second report entry.
        heal(testObject);
        assertEquals(1, entries(reports()).size());
    }

    @Test
    void healsAShadowChildThroughItsParent() throws Exception {
        // The button lives in an open shadow root, so it can only be found through its parent,
        // whose own XPath is broken.
        load("<div id='host'></div><script>document.getElementById('host').attachShadow({mode: 'open'})"
                + ".innerHTML = '<button class=\"inner\">Inside</button>';</script>");
        TestObject host = object(SelectorMethod.XPATH, "//div[@id='old-host']");
        host.getSelectorCollection().put(SelectorMethod.CSS, "#host");
        TestObject child = object(SelectorMethod.CSS, "button.inner");
        child.setParentObject(host, true);

        assertEquals("Inside", heal(child).get(0).getText());
        // The parent is recorded first with its healed "#host", then the child with its unchanged
        // CSS locator.
        List<Map<String, String>> entries = entries(selfHealing());
        assertEquals(host.getObjectId(), entries.get(0).get("testObjectId"));
        assertEquals("#host", entries.get(0).get("proposedLocator"));
        assertEquals(child.getObjectId(), entries.get(1).get("testObjectId"));
        assertEquals("button.inner", entries.get(1).get("proposedLocator"));
    }

    @Test
    void triesNothingOutsideWebUiOrForExcludedKeywords() throws Exception {
        load(FORM);
        TestObject testObject = object(SelectorMethod.XPATH, "//button[@id='old-save']");
        testObject.getSelectorCollection().put(SelectorMethod.CSS, "#save");

        // Neither a non-WebUI run nor an excluded keyword may heal, write reports or set the
        // healed flag; the exclusion list is comma-separated with spaces.
        KeywordExecutionContext.setRunningWebUI(false);
        assertTrue(heal(testObject).isEmpty());
        KeywordExecutionContext.setRunningWebUI(true);
        System.setProperty(RunConfiguration.EXCLUDED_KEYWORDS, "setText, click");
        assertTrue(heal(testObject).isEmpty());
        assertFalse(reports().toFile().exists());
        assertFalse(KeywordExecutionContext.hasHealedSomeObjects());
    }

    @Test
    void skipsTheMethodThatAlreadyFailed() throws Exception {
        load(FORM);
        // "#save" does exist, yet the result is empty: the method that failed is not retried, and
        // the object has no other locator.
        assertTrue(heal(object(SelectorMethod.CSS, "#save")).isEmpty());
    }

    @Test
    void imageRecoveryProposesTheFirstEnabledXPathKind() throws Exception {
        load(FORM);
        File picture = projectDir.resolve("save.png").toFile();
        // The button's screenshot becomes the object's IMAGE locator.
        Files.write(picture.toPath(), driver.findElement(By.id("save")).getScreenshotAs(OutputType.BYTES));
        TestObject testObject = object(SelectorMethod.XPATH, "//button[@id='old-save']");
        testObject.getSelectorCollection().put(SelectorMethod.IMAGE, picture.getPath());
        // With xpath:position disabled, the first enabled kind is xpath:attributes, which yields
        // the id-and-name XPath asserted below.
        System.setProperty(RunConfiguration.XPATHS_PRIORITY, "xpath:position=false,xpath:attributes=true,xpath:idRelative=true");

        assertEquals("Save", heal(testObject).get(0).getText());
        Map<String, String> entry = entries(reports()).get(0);
        assertEquals("IMAGE", entry.get("recoveryMethod"));
        assertEquals("XPATH", entry.get("proposedMethod"));
        assertEquals("//button[@id='save' and @name='save']", entry.get("proposedLocator"));
        // The screenshot stored for an image recovery has a name containing "_IMAGE.png".
        assertTrue(Files.readString(selfHealing().resolve("broken-test-objects.json"), StandardCharsets.UTF_8)
                .contains("_IMAGE.png"));
    }
}
