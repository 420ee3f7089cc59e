/*
 * Locates Selenium WebElements for a TestObject. The strategy depends on the object's selector
 * method: a cached element, a Selenium By locator (basic, XPath or CSS), smart XPaths tried in
 * order, an image screenshot, or a smart-locator script run in the page. Every lookup passes
 * through findElementsBySelectedMethod. That method first checks whether the object's parent is a
 * shadow root; if so, it forces CSS, finds the parent recursively through findElement, and queries
 * the parent's shadowRoot with JavaScript. Results come back as FindElementsResult, carrying the
 * elements, the locator string and the method. findElement takes the first element or throws
 * WebElementNotFoundException naming the locator.
 */
package com.evvania.katalon.core.webui.model;

import com.evvania.katalon.core.exception.StepFailedException;
import com.evvania.katalon.core.logging.KeywordLogger;
import com.evvania.katalon.core.testobject.SelectorMethod;
import com.evvania.katalon.core.testobject.TestObject;
import com.evvania.katalon.core.testobject.TestObjectProperty;
import com.evvania.katalon.core.testobject.TestObjectXpath;
import com.evvania.katalon.core.webui.common.CssLocatorBuilder;
import com.evvania.katalon.core.webui.common.FindElementsResult;
import com.evvania.katalon.core.webui.common.WebUiCommonHelper;
import com.evvania.katalon.core.webui.common.internal.ImageLocatorController;
import com.evvania.katalon.core.webui.common.internal.SelfHealingController;
import com.evvania.katalon.core.webui.constants.CoreWebuiMessageConstants;
import com.evvania.katalon.core.webui.constants.StringConstants;
import com.evvania.katalon.core.webui.exception.WebElementNotFoundException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.DetachedShadowRootException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Holds no state besides its logger, so a single instance can serve any number of test objects.
 */
public class WebUiElementFinder implements SeleniumElementFinder<FindElementParams> {

    /**
     * This logger is also handed to SelfHealingController before the smart XPath search runs.
     */
    private final KeywordLogger logger = KeywordLogger.getInstance(WebUiElementFinder.class);

    @Override
    public WebElement findElement(FindElementParams params) throws Exception {
        WebDriver webDriver = params.getWebDriver();
        TestObject testObject = params.getTestObject();

        // try getting the web element from the test object first
        WebElement cachedWebElement = testObject.getCachedWebElement();
        // A cached element is returned as is, without any lookup in the current page.
        if (cachedWebElement != null) {
            return cachedWebElement;
        }

        // The check covers a null list as well as an empty one, so either case falls through to
        // the error below.
        List<WebElement> webElements = findElementsBySelectedMethod(webDriver, testObject).getElements();
        if (webElements != null && webElements.size() > 0) {
            return webElements.get(0);
        }

        String locator;
        // The error reports the locator that was actually searched: a smart locator the driver
        // cannot run falls back to XPath, so the XPath value is named instead.
        if (testObject.getSelectorMethod() == SelectorMethod.SMART_LOCATOR
                && !WebUiCommonHelper.ableExecuteWithSmartLocator(webDriver)) {
            locator = WebUiCommonHelper.getSelectorValue(testObject, SelectorMethod.XPATH);
        } else {
            locator = WebUiCommonHelper.getSelectorValue(testObject);
        }

        throw new WebElementNotFoundException(testObject.getObjectId(), locator);
    }

    @Override
    public List<WebElement> findElements(FindElementParams params) throws Exception {
        WebDriver webDriver = params.getWebDriver();
        TestObject testObject = params.getTestObject();

        // Unlike findElement, this returns whatever list the result holds, possibly empty, and
        // skips the cached element.
        return findElementsBySelectedMethod(webDriver, testObject).getElements();
    }

    /**
     * Finds elements using TestObject's {@link SelectorMethod}.
     */
    public FindElementsResult findElementsBySelectedMethod(WebDriver webDriver, TestObject testObject)
            throws Exception {
        return findElementsBySelectedMethod(webDriver, testObject, testObject.getSelectorMethod());
    }

    /**
     * Finds elements using a specific {@link SelectorMethod}.
     */
    public FindElementsResult findElementsBySelectedMethod(WebDriver webDriver, TestObject testObject,
            SelectorMethod method) throws Exception {
        return findElementsBySelectedMethod(webDriver, testObject, method, false);
    }

    /**
     * Finds elements using a specific {@link SelectorMethod}.
     *
     * @param useSmartXPath whether {@link SelectorMethod#XPATH} tries the test object's smart XPaths one by one
     */
    public FindElementsResult findElementsBySelectedMethod(WebDriver webDriver, TestObject testObject,
            SelectorMethod method, boolean useSmartXPath) throws Exception {
        // The shadow-root check runs before the switch and overrides the requested method, except
        // for smart locators. It also stores CSS as the test object's selector method, which stays
        // set for later calls such as the error message in findElement.
        if (isElementInsideShadowDOM(webDriver, testObject) && method != SelectorMethod.SMART_LOCATOR) {
            testObject.setSelectorMethod(SelectorMethod.CSS);
            return findElementsInsideShadowDOM(webDriver, testObject);
        }
        switch (method) {
        case BASIC:
            return findElementByNormalMethods(webDriver, testObject, method);
        case XPATH:
            // Only XPATH honours useSmartXPath; the overloads with fewer arguments always pass
            // false.
            return useSmartXPath ? findWebElementsWithSmartXPath(webDriver, testObject)
                    : findElementByNormalMethods(webDriver, testObject, method);
        case CSS:
            return findElementByNormalMethods(webDriver, testObject, method);
        case IMAGE:
            return findElementsByImage(webDriver, testObject);
        case SMART_LOCATOR:
            if (WebUiCommonHelper.ableExecuteWithSmartLocator(webDriver)) {
                return findElementBySmartLocator(webDriver, testObject);
            }
            // A driver that cannot run the smart-locator script is searched with the object's
            // XPath instead.
            return findElementByNormalMethods(webDriver, testObject, SelectorMethod.XPATH);
        default:
            // Any other method value is searched by XPath.
            return findElementByNormalMethods(webDriver, testObject, SelectorMethod.XPATH);
        }

    }

    private boolean isElementInsideShadowDOM(WebDriver webDriver, TestObject testObject) {
        // Only the direct parent is checked: the object must have a parent, and that parent must
        // be flagged as a shadow root.
        if (testObject.getParentObject() != null && testObject.isParentObjectShadowRoot()) {
            return true;
        }

        return false;
    }

    private FindElementsResult findElementsInsideShadowDOM(WebDriver webDriver, TestObject testObject) throws Exception {
        String cssLocator = CssLocatorBuilder.buildCssSelectorLocator(testObject);
        List<WebElement> webElements = Collections.emptyList();

        if (!isElementInsideShadowDOM(webDriver, testObject)) {
            return FindElementsResult.from(cssLocator, SelectorMethod.CSS);
        }

        boolean isSwitchToParentFrame = false;
        TestObject parentObject = testObject.getParentObject();
        WebElement rootWebElement = null;

        // A null selector means the object's properties yield no CSS, so the step fails instead of
        // running an empty query.
        if (cssLocator == null) {
            throw new StepFailedException(MessageFormat.format(
                    StringConstants.KW_EXC_WEB_ELEMENT_W_ID_DOES_NOT_HAVE_SATISFY_PROP, testObject.getObjectId()));
        }

        logger.logDebug(MessageFormat.format(CoreWebuiMessageConstants.MSG_INFO_WEB_ELEMENT_HAVE_PARENT_SHADOW_ROOT,
                testObject.getObjectId(), testObject.getParentObject().getObjectId()));

        try {
            // The switch comes before the parent lookup so that the parent is searched in its own
            // frame. The returned flag records whether default content must be restored
            // afterwards.
            isSwitchToParentFrame = WebUiCommonHelper.switchToParentFrame(webDriver, parentObject);

            FindElementParams findParentParams = new FindElementParams(webDriver, parentObject);

            // The recursion goes through the full dispatch, so a parent that is itself inside a
            // shadow root is resolved the same way, one level at a time.
            rootWebElement = findElement(findParentParams);

        } catch (WebElementNotFoundException e) {
            // A missing parent gives an empty CSS result rather than an exception, out of its frame.
            if (isSwitchToParentFrame) {
                WebUiCommonHelper.switchToDefaultContent();
            }
            return FindElementsResult.from(cssLocator, SelectorMethod.CSS);
        }

        if (rootWebElement == null) {
            return FindElementsResult.from(cssLocator, SelectorMethod.CSS);
        }
        try {
            // If no match is found, doFindElementsInsideShadowDom throws
            // WebElementNotFoundException, which is caught below. The list then stays empty, and
            // the caller gets an empty CSS result rather than an exception.
            webElements = doFindElementsInsideShadowDom(testObject, webDriver, cssLocator, rootWebElement);

            if (webElements == null || webElements.isEmpty()) {
                throw new DetachedShadowRootException(
                        MessageFormat.format(StringConstants.KW_LOG_INFO_CANNOT_FIND_WEB_ELEMENT_BY_LOCATOR, cssLocator));
            }
            if (isSwitchToParentFrame) {
                WebUiCommonHelper.switchToDefaultContent();
            }
        } catch (WebElementNotFoundException e) {} finally {
            // The finally block restores default content on every exit, including when an
            // exception propagates out of this method.
            if (isSwitchToParentFrame) {
                WebUiCommonHelper.switchToDefaultContent();
            }
        }

        // The fourth argument holds the screenshot path in the smart XPath search; here it is
        // empty.
        return FindElementsResult.from(webElements, cssLocator, SelectorMethod.CSS, "");
    }

    private List<WebElement> doFindElementsInsideShadowDom(TestObject testObject, WebDriver webDriver, String cssLocator,
            WebElement rootWebElement) throws WebElementNotFoundException {
        // the selector is passed as a script argument so it is never parsed as script code
        String cssSelector = StringUtils.defaultString(cssLocator);
        // The CSS selector runs against the parent's shadowRoot, not the document, so it only
        // matches nodes inside that shadow tree.
        List<WebElement> webElements = (List<WebElement>) ((JavascriptExecutor) webDriver)
                .executeScript("return arguments[0].shadowRoot.querySelectorAll(arguments[1]);",
                        rootWebElement, cssSelector);

        if (webElements != null && webElements.size() > 0) {
            logger.logDebug(MessageFormat.format("Found {0} web elements with id: ''{1}'' located by ''{2}''",
                    webElements.size(), testObject.getObjectId(), cssLocator));
            return webElements;
        }

        // An empty match throws, so callers never receive an empty list from this method.
        throw new WebElementNotFoundException(testObject.getObjectId(), cssLocator);
    }

    private FindElementsResult findElementByNormalMethods(WebDriver webDriver, TestObject testObject,
            SelectorMethod locatorMethod) throws Exception {
        // A null locator means the test object defines no selector for this method.
        By defaultLocator = WebUiCommonHelper.buildLocator(testObject, locatorMethod);
        if (defaultLocator == null) {
            throw new StepFailedException(MessageFormat.format(
                    StringConstants.KW_EXC_WEB_ELEMENT_W_ID_DOES_NOT_HAVE_SATISFY_PROP, testObject.getObjectId()));
        }

        // Selenium's findElements returns an empty list instead of throwing when nothing matches,
        // so emptiness is tested explicitly.
        List<WebElement> webElements = webDriver.findElements(defaultLocator);
        if (webElements != null && !webElements.isEmpty()) {
            logger.logDebug(MessageFormat.format("Found {0} web elements with id: ''{1}'' located by ''{2}''",
                    webElements.size(), testObject.getObjectId(), defaultLocator.toString()));
        }

        if (webElements == null || webElements.isEmpty()) {
            throw new WebElementNotFoundException(testObject.getObjectId(), defaultLocator);
        }

        // The result records the selector string for the method, not the By object's text used in
        // the log.
        return FindElementsResult.from(webElements, WebUiCommonHelper.getSelectorValue(testObject, locatorMethod),
                locatorMethod);
    }

    private FindElementsResult findWebElementsWithSmartXPath(WebDriver webDriver, TestObject testObject) {
        // XPath cannot reach into a shadow tree, so such objects get a result with no elements.
        if (isElementInsideShadowDOM(webDriver, testObject)) {
            return FindElementsResult.from(SelectorMethod.XPATH);
        }

        SelfHealingController.setLogger(logger);

        List<TestObjectXpath> allXPaths = testObject.getXpaths();
        TestObjectXpath selectedXPath = null;
        List<WebElement> webElements = null;
        String screenshotPath = StringUtils.EMPTY;

        // XPaths are tried in list order, and blank ones are skipped. The first XPath that matches
        // at least one element wins and ends the loop after a screenshot of its first element.
        for (int i = 0; i < allXPaths.size(); i++) {
            selectedXPath = allXPaths.get(i);
            String xpathValue = selectedXPath.getValue();

            if (StringUtils.isBlank(xpathValue)) {
                continue;
            }

            By bySelectedXPath = By.xpath(selectedXPath.getValue());

            try {
                webElements = webDriver.findElements(bySelectedXPath);
            } catch (NoSuchElementException ignored) {}
            if (webElements == null || webElements.isEmpty()) {
                SelfHealingController.logInfo(MessageFormat.format(
                        StringConstants.KW_LOG_INFO_COULD_NOT_FIND_WEB_ELEMENT_WITH_THIS_SMART_XPATH, xpathValue));

                continue;
            }

            SelfHealingController.logInfo(MessageFormat
                    .format(StringConstants.KW_LOG_INFO_FOUND_WEB_ELEMENT_WITH_THIS_SMART_XPATH, selectedXPath.getValue()));
            // Each XPath name must contain a colon; the text after the first colon becomes the
            // screenshot name, so "xpath:position" gives "position".
            String screenshotName = selectedXPath.getName().split(":")[1];
            screenshotPath = SelfHealingController.takeScreenShot(webDriver, webElements.get(0), testObject, screenshotName);
            break;
        }

        // selectedXPath is assigned on every pass, so it stays null only when the object has no
        // XPaths at all.
        if (selectedXPath == null) {
            SelfHealingController.logInfo(StringConstants.KW_LOG_INFO_COULD_NOT_FIND_ANY_WEB_ELEMENT_WITH_SMART_XPATHS);
            return FindElementsResult.from(SelectorMethod.XPATH);
        }

        return FindElementsResult.from(webElements, selectedXPath.getValue(), SelectorMethod.XPATH, screenshotPath);
    }

    private FindElementsResult findElementsByImage(WebDriver webDriver, TestObject testObject) {
        // The image selector is taken from the selector collection first, and the property named
        // "screenshot" is used only when that value is blank.
        String screenshot = testObject.getSelectorCollection().get(SelectorMethod.IMAGE);

        if (StringUtils.isBlank(screenshot)) {
            screenshot = testObject.getProperties()
                    .stream()
                    .filter(prop -> prop.getName().equals("screenshot"))
                    .findAny()
                    .map(TestObjectProperty::getValue)
                    .orElse("");
        }

        if (StringUtils.isBlank(screenshot)) {
            // With no screenshot to match, no image search runs and the result has no elements.
            return FindElementsResult.from(SelectorMethod.IMAGE);
        }

        List<WebElement> webElements = ImageLocatorController.findElementByScreenShot(webDriver, screenshot, 0);

        return FindElementsResult.from(webElements, screenshot, SelectorMethod.IMAGE);
    }

    private FindElementsResult findElementBySmartLocator(WebDriver webDriver, TestObject testObject) {
        // Smart locators come from their own selector collection, separate from the one the image
        // path reads.
        String smartLocator = testObject.getSmartSelectorCollection().get(SelectorMethod.SMART_LOCATOR);

        if (StringUtils.isBlank(smartLocator)) {
            return FindElementsResult.from(SelectorMethod.SMART_LOCATOR);
        }

        JavascriptExecutor js = (JavascriptExecutor) webDriver;
        List<WebElement> webElements = new ArrayList<WebElement>();
        // the locator is passed as a script argument so it is never parsed as script code
        String jsLocator = "return katalonSmartLocator.find_element_by_smart_locator(arguments[0])";
        WebElement element = (WebElement) js.executeScript(jsLocator, smartLocator);
        if (element != null) {
            webElements.add(element);
        }

        // The result is built the same way whether or not an element was found, so callers get an
        // empty list rather than an exception; only the debug log depends on a match.
        if (webElements != null && !webElements.isEmpty()) {
            logger.logDebug(MessageFormat.format("Found {0} web elements with id: ''{1}'' located by ''{2}''",
                    webElements.size(), testObject.getObjectId(), smartLocator));
            return FindElementsResult.from(webElements, smartLocator, SelectorMethod.SMART_LOCATOR);
        }
        return FindElementsResult.from(webElements, smartLocator, SelectorMethod.SMART_LOCATOR);
    }
}
