package com.evvania.katalon.core.webui.model;

import com.evvania.katalon.core.configuration.RunConfiguration;
import com.evvania.katalon.core.keyword.internal.KeywordExecutionContext;
import com.evvania.katalon.core.logging.KeywordLogger;
import com.evvania.katalon.core.testobject.BrokenTestObject;
import com.evvania.katalon.core.testobject.SelectorMethod;
import com.evvania.katalon.core.testobject.TestObject;
import com.evvania.katalon.core.webui.common.FindElementsResult;
import com.evvania.katalon.core.webui.common.WebUICommonScripts;
import com.evvania.katalon.core.webui.common.internal.SelfHealingController;
import com.evvania.katalon.core.webui.constants.StringConstants;
import com.evvania.katalon.core.webui.exception.WebElementNotFoundException;
import com.evvania.katalon.core.webui.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Self-healing lookup used after the normal locator has failed. Every failure path that reaches a
 * caller yields an empty list rather than an exception, while the internal helpers signal "nothing
 * found" with null.
 */
public class WebUiElementFinderWithSelfHealing implements SeleniumElementFinder<FindElementParams> {

    private final KeywordLogger logger = KeywordLogger.getInstance(WebUiElementFinderWithSelfHealing.class);

    private WebUiElementFinder basicElementFinder = new WebUiElementFinder();

    @Override
    public WebElement findElement(FindElementParams params) throws Exception {
        List<WebElement> foundElements = findElements(params);
        // Returns the first match, or null when healing found nothing.
        return (foundElements != null && !foundElements.isEmpty()) ? foundElements.get(0) : null;

    }

    @Override
    public List<WebElement> findElements(FindElementParams params) throws Exception {
        // The logger is handed to the controller first so that every warning logged below,
        // including the one in the catch block, goes through this class's logger.
        SelfHealingController.setLogger(logger);
        WebDriver webDriver = params.getWebDriver();
        TestObject testObject = params.getTestObject();

        try {
            boolean isWebPlatform = KeywordExecutionContext.isRunningWebUI();
            String runningKeyword = KeywordExecutionContext.getRunningKeyword();

            List<String> excludeKeywords = RunConfiguration.getExcludedWebUIKeywordsFromSelfHealing();
            // Outside web UI runs, or for an excluded keyword, this returns at once. No warning is
            // logged and no data file is prepared.
            if (!isWebPlatform || excludeKeywords.contains(runningKeyword)) {
                return Collections.emptyList();
            }

            SelfHealingController.logWarning(
                    MessageFormat.format(StringConstants.KW_LOG_INFO_DEFAULT_LOCATOR_FAILED_TRY_SELF_HEALING,
                            testObject.getObjectId()));

            // Children of a shadow root take their own route, which can also heal the parent
            // element.
            if (isInShadowDOM(testObject)) {
                return findElementsInShadowDOM(webDriver, testObject);
            }
            return performSelfHealing(webDriver, testObject);
        } catch (Exception exception) {
            SelfHealingController.logWarning(exception.getMessage(), exception);
            return Collections.emptyList();
        }
    }

    /**
     * Performs self-healing locator repair for a test object when normal locator strategies fail.
     * This method implements a two-tier self-healing strategy:
     * <ol>
     * <li>Uses broken test object repairs from previous executions (if available)</li>
     * <li>Falls back to trying alternative locator methods</li>
     * </ol>
     *
     * @param webDriver  the WebDriver instance used to locate elements on the page
     * @param testObject the test object whose locator has failed and needs to be healed
     * @return a list of WebElements found using self-healing locators, or an empty list if healing fails
     * @throws Exception if an error occurs during self-healing data preparation or element discovery
     */
    private List<WebElement> performSelfHealing(WebDriver webDriver, TestObject testObject)
            throws Exception {
        // The data file is prepared before candidates are looked up, so both the lookup and any
        // registration have a file under the current report folder.
        prepareSelfHealingDataFile();

        // Repairs from earlier runs are tried before alternative locators. Null or empty here
        // means no candidate matched.
        List<WebElement> elementsFromCandidates = tryHealingWithCandidates(webDriver, testObject);
        if (elementsFromCandidates != null && !elementsFromCandidates.isEmpty()) {
            return elementsFromCandidates;
        }

        return tryHealingWithAlternativeLocators(webDriver, testObject);
    }

    /**
     * Prepares the self-healing data file in the current report folder.
     * This method delegates to {@link SelfHealingController#prepareDataFile(String)} using the report folder path.
     *
     * @see RunConfiguration#getReportFolder()
     */
    public void prepareSelfHealingDataFile() {
        // The path is derived from the report folder, so each report folder gets its own data
        // file.
        String dataFileAtReportFolder = SelfHealingController.getSelfHealingDataFilePath(RunConfiguration.getReportFolder());
        SelfHealingController.prepareDataFile(dataFileAtReportFolder);
    }

    /**
     * Attempts to heal a broken test object using previously recorded broken test object repairs
     * from past test runs. This method searches for healing candidates matching the test object
     * and tries each repair until one succeeds in finding the elements.
     *
     * @param webDriver  the WebDriver instance used to locate elements on the page
     * @param testObject the test object to heal using historical repair data
     * @return a list of successfully found WebElements, or null if no candidates succeed
     * @throws Exception if an error occurs during the healing process
     */
    public List<WebElement> tryHealingWithCandidates(WebDriver webDriver, TestObject testObject)
            throws Exception {
        // Candidates are tried in the iteration order of the returned set. The first one that
        // finds elements wins and the rest are never tried.
        Set<BrokenTestObject> healingCandidates = SelfHealingController.findBrokenTestObjects(testObject);

        if (healingCandidates == null || healingCandidates.isEmpty()) {
            return null;
        }

        for (BrokenTestObject healingCandidate : healingCandidates) {
            List<WebElement> foundElements = tryHealingCandidate(webDriver, testObject, healingCandidate);
            if (foundElements != null && !foundElements.isEmpty()) {
                return foundElements;
            }
        }

        return null;
    }

    /**
     * Attempts to find elements using a single healing candidate from previous test runs.
     * This method heals the test object's locator with the candidate's proposed locator,
     * validates it, and tries to find matching elements on the current page.
     *
     * @param webDriver      the WebDriver instance used to locate elements on the page
     * @param testObject     the original test object to heal
     * @param healingCandidate the historical broken test object with a proposed healing locator
     * @return a list of WebElements found using the healed locator, or null if healing fails
     * @throws Exception if an error occurs during element discovery
     */
    private List<WebElement> tryHealingCandidate(WebDriver webDriver, TestObject testObject,
            BrokenTestObject healingCandidate) throws Exception {
        // The healed object carries the candidate's locator. A blank locator for its selector
        // method is rejected before any lookup.
        TestObject healedTestObject = SelfHealingController.healTestObject(testObject, healingCandidate);

        // Validate that the healed locator is not empty
        if (!isValidHealedLocator(healedTestObject, testObject)) {
            return null;
        }

        FindElementParams findHealedObjectParams = new FindElementParams(webDriver, healedTestObject);
        List<WebElement> foundElements;
        try {
            foundElements = basicElementFinder.findElements(findHealedObjectParams);
        } catch (WebElementNotFoundException exception) {
            // A repair that no longer matches gives null, so the next one is tried.
            return null;
        }

        if (foundElements != null && !foundElements.isEmpty()) {
            // The candidate's stored screenshot is attached here. When its resolved path is not
            // blank, registration reuses it instead of taking a new one.
            FindElementsResult findResultForReport = createFindResultWithScreenshot(foundElements, healedTestObject, healingCandidate);
            registerBrokenTestObjectAndLog(findResultForReport, testObject, webDriver);
            return foundElements;
        }

        return null;
    }

    /**
     * Validates that the healed test object has a non-empty locator for its selector method.
     *
     * @param healedTestObject the healed test object to validate
     * @param originalTestObject the original test object for error reporting
     * @return true if the healed locator is valid, false otherwise
     */
    private boolean isValidHealedLocator(TestObject healedTestObject, TestObject originalTestObject) {
        SelectorMethod healedMethod = healedTestObject.getSelectorMethod();
        // Only the locator for the healed object's own selector method is checked. Other entries
        // in the collection are ignored.
        String healedLocator = healedTestObject.getSelectorCollection().get(healedMethod);

        if (StringUtils.isBlank(healedLocator)) {
            logger.logDebug(MessageFormat.format(
                            StringConstants.KW_LOG_DEBUG_HEALING_CANDIDATE_EMPTY_LOCATOR,
                            originalTestObject.getObjectId()));
            return false;
        }
        return true;
    }

    /**
     * Creates a find result with screenshot.
     *
     * @param foundElements  the list of elements found using the healed locator
     * @param healedTestObject the healed test object that found the elements
     * @param healingCandidate the historical broken test object with screenshot information
     * @return a FindElementsResult with the screenshot set
     */
    private FindElementsResult createFindResultWithScreenshot(
            List<WebElement> foundElements,
            TestObject healedTestObject,
            BrokenTestObject healingCandidate) {
        FindElementsResult findResultForReport = FindElementsResult.from(foundElements, healedTestObject);
        // Set the screenshot from the healingCandidate
        String screenshotPath = SelfHealingController.getScreenshotAbsolutePath(healingCandidate.getPathToScreenshot());
        findResultForReport.setScreenshot(screenshotPath);
        return findResultForReport;
    }

    /**
     * Attempts to heal a broken test object by trying alternative locator methods when
     * historical repair data is unavailable or fails. The methods are tried in the order
     * given by {@link WebUiLocatorProvider}, skipping those with an empty locator.
     *
     * @param webDriver     the WebDriver instance used to locate elements on the page
     * @param testObject    the original test object whose locator has failed
     * @return a list of WebElements found using an alternative locator method,
     *         or an empty list if all healing attempts fail
     */
    private List<WebElement> tryHealingWithAlternativeLocators(WebDriver webDriver, TestObject testObject) {
        SelectorMethod elementMethod = testObject.getSelectorMethod();
        // A fresh provider is created on each call, so every healing attempt walks the locator
        // methods from the start.
        WebUiLocatorProvider locatorProvider = new WebUiLocatorProvider();
        Map<SelectorMethod, String> selectorCollection = testObject.getSelectorCollection();
        Map<SelectorMethod, String> smartSelectorCollection = testObject.getSmartSelectorCollection();

        while (locatorProvider.hasNext()) {
            SelectorMethod currentMethod = locatorProvider.getNextLocator();
            // The default method has already failed, so it is skipped. The exception is XPATH,
            // which findElementsWithMethod retries in a second form.
            if (!shouldTryLocatorMethod(currentMethod, elementMethod)) {
                continue;
            }

            String locatorValue = null;
            // Smart locators come from a separate collection. A null collection is treated like a
            // blank value and the method is skipped.
            if (currentMethod == SelectorMethod.SMART_LOCATOR) {
                locatorValue = smartSelectorCollection != null
                        ? smartSelectorCollection.get(currentMethod)
                        : null;
            } else {
                locatorValue = selectorCollection.get(currentMethod);
            }

            // A blank locator would only waste a lookup, so the method is skipped with a debug
            // message.
            if (StringUtils.isBlank(locatorValue)) {
                logger.logDebug(MessageFormat.format(
                        StringConstants.KW_LOG_DEBUG_SKIPPING_METHOD_EMPTY_LOCATOR,
                        currentMethod.name(), testObject.getObjectId()));
                continue;
            }

            List<WebElement> foundElements = tryAlternativeLocatorMethod(
                    webDriver, testObject, currentMethod, elementMethod);
            if (foundElements != null && !foundElements.isEmpty()) {
                return foundElements;
            }
        }

        // Unlike the candidate path, exhaustion returns an empty list, not null.
        return Collections.emptyList();
    }

    /**
     * Determines whether a locator method should be tried during healing.
     * Prevents duplicate attempts and only allows XPATH retry when appropriate.
     *
     * @param currentMethod the locator method being evaluated
     * @param elementMethod the element's default locator method
     * @return true if the locator method should be tried, false otherwise
     */
    private boolean shouldTryLocatorMethod(SelectorMethod currentMethod, SelectorMethod elementMethod) {
        // Skip the method that already failed, except XPATH which may be retried
        if (currentMethod == elementMethod && currentMethod != SelectorMethod.XPATH) {
            return false;
        }
        return true;
    }

    /**
     * Attempts to find elements using an alternative locator method.
     * If successful, registers the healing result and returns the found elements.
     *
     * @param webDriver      the WebDriver instance used to locate elements
     * @param testObject     the original test object to heal
     * @param currentMethod  the locator method being tried
     * @param elementMethod  the element's default locator method
     * @return a list of WebElements found using this method, or null if healing fails
     */
    private List<WebElement> tryAlternativeLocatorMethod(
            WebDriver webDriver,
            TestObject testObject,
            SelectorMethod currentMethod,
            SelectorMethod elementMethod) {
        try {
            // Exceptions are caught per method so that one failing method does not stop the next
            // one from being tried.
            FindElementsResult findResult = findElementsWithMethod(webDriver, testObject, currentMethod, elementMethod);

            if (findResult == null || findResult.isEmpty()) {
                return null;
            }

            registerBrokenTestObjectAndLog(findResult, testObject, webDriver);

            return findResult.getElements();
        } catch (Exception exception) {
            SelfHealingController.logWarning(exception.getMessage(), exception);
        }

        return null;
    }

    private FindElementsResult findElementsWithMethod(
            WebDriver webDriver,
            TestObject testObject,
            SelectorMethod currentMethod,
            SelectorMethod elementMethod) throws Exception {

        FindElementsResult findResult = null;
        // If the default method was XPATH, the false-flag lookup is treated as already done, so
        // only the true-flag lookup runs. Otherwise XPATH gets both lookups, false first, and
        // every other method gets only the true-flag lookup.
        boolean hasFindWithDefaultXPath = elementMethod == SelectorMethod.XPATH;

        if (currentMethod == SelectorMethod.XPATH && !hasFindWithDefaultXPath) {
            try {
                findResult = basicElementFinder.findElementsBySelectedMethod(
                        webDriver, testObject, currentMethod, false);
            } catch (WebElementNotFoundException exception) {
                // A plain XPath that finds nothing falls through to the smart XPaths.
            }
        }

        if (findResult == null || findResult.isEmpty()) {
            findResult = basicElementFinder.findElementsBySelectedMethod(
                    webDriver, testObject, currentMethod, true);
        }

        return findResult;
    }

    private boolean isInShadowDOM(TestObject testObject) {
        // Without a parent the object cannot sit inside a shadow root.
        if (testObject.getParentObject() == null) {
            return false;
        }

        return testObject.isParentObjectShadowRoot();
    }

    /**
     * Finds elements within a shadow DOM with self-healing support for both parent and child objects.
     * This method implements a healing strategy specific to shadow DOM:
     * <ol>
     *   <li>Apply self-healing directly to the shadow DOM child element</li>
     *   <li>Attempt to find the parent element with healing support</li>
     *   <li>If parent is found, try to find the child element within the parent's shadow root</li>
     * </ol>
     *
     * <p>The method handles the relationship between parent and child objects, ensuring that
     * if the parent needs healing, the child is found using the healed parent element.</p>
     *
     * @param webDriver      the WebDriver instance used to locate elements on the page
     * @param testObject     the test object within shadow DOM to find
     * @return a list of WebElements found using the tested object, or an empty list if all healing attempts fail
     * @throws Exception if an error occurs during parent or child element discovery
     */
    private List<WebElement> findElementsInShadowDOM(WebDriver webDriver, TestObject testObject)
            throws Exception {
        // The child is healed on its own first, and the parent is only considered if that fails. A
        // success here registers the child, not the parent.
        List<WebElement> childElementsFromSelfHealing = performSelfHealing(webDriver, testObject);
        if (childElementsFromSelfHealing != null && !childElementsFromSelfHealing.isEmpty()) {
            return childElementsFromSelfHealing;
        }

        List<WebElement> result = findShadowDOMChildAfterParentHealing(webDriver, testObject);
        if (result != null && !result.isEmpty()) {
            return result;
        }

        return Collections.emptyList();
    }

    private List<WebElement> findShadowDOMChildAfterParentHealing(WebDriver webDriver, TestObject testObject)
            throws Exception {
        TestObject parentObject = testObject.getParentObject();
        if (parentObject == null) {
            return Collections.emptyList();
        }

        List<WebElement> parentElements = Collections.emptyList();
        try {
            // This can recurse through findElementsInShadowDOM for nested shadow roots. The depth
            // follows the chain of parent objects.
            parentElements = findParentElement(webDriver, parentObject);
        } catch (Exception e) {
            SelfHealingController.logWarning(
                    MessageFormat.format(StringConstants.KW_LOG_DEBUG_FAILED_TO_HEAL_SHADOW_PARENT,
                            parentObject.getObjectId()), e);
            return Collections.emptyList();
        }

        if (parentElements != null && !parentElements.isEmpty()) {
            // Only the first parent match is used. Any further matches are ignored.
            WebElement parentElement = parentElements.get(0);
            // This mutates the original parent object: its cached web element is replaced and
            // stays set after this call returns.
            TestObject testObjectWithParent = createTestObjectWithHealedParent(testObject, parentElement);

            try {
                FindElementsResult childResult = basicElementFinder.findElementsBySelectedMethod(webDriver, testObjectWithParent);
                if (childResult != null && !childResult.isEmpty()) {
                    // The result is registered against the original test object, so the report
                    // names the child that was asked for.
                    registerBrokenTestObjectAndLog(childResult, testObject, webDriver);
                    return childResult.getElements();
                }
            } catch (Exception e) {
                SelfHealingController.logWarning(
                        MessageFormat.format(StringConstants.KW_LOG_DEBUG_SHADOW_DOM_CHILD_FIND_FAILED,
                                e.getMessage()));
            }
            return Collections.emptyList();
        } else {
            // This path is reached only when the parent could not be found even with healing, and
            // then an empty list follows.
            SelfHealingController.logWarning(
                    MessageFormat.format(StringConstants.KW_LOG_DEBUG_FAILED_TO_HEAL_SHADOW_PARENT,
                            parentObject.getObjectId()));
        }

        return Collections.emptyList();
    }

    private List<WebElement> findParentElement(WebDriver webDriver, TestObject parentObject) throws Exception {
        List<WebElement> parentElements = Collections.emptyList();
        try {
            FindElementParams findParentParams = new FindElementParams(webDriver, parentObject);
            // The parent's own locator is tried first. A failure here is only logged, so healing
            // below still runs.
            parentElements = basicElementFinder.findElements(findParentParams);
            if (parentElements != null && !parentElements.isEmpty()) {
                return parentElements;
            }
        } catch (Exception e) {
            SelfHealingController.logWarning(
                    MessageFormat.format(StringConstants.KW_LOG_DEBUG_PARENT_DEFAULT_SELECTOR_FAILED,
                            e.getMessage()));
        }

        // A parent that is itself inside a shadow root uses the shadow route, which may in turn
        // heal its own parent.
        if (isInShadowDOM(parentObject)) {
            return findElementsInShadowDOM(webDriver, parentObject);
        }

        SelfHealingController.logWarning(
                MessageFormat.format(StringConstants.KW_LOG_DEBUG_APPLYING_SELF_HEALING_TO_SHADOW_PARENT,
                        parentObject.getObjectId()));
        // Healing the parent registers the parent as a broken object in its own right.
        return performSelfHealing(webDriver, parentObject);
    }

    /**
     * Attaches the healed parent element to the test object's parent as a cached web element.
     * This ensures that when the child element is found, it will use the previously healed parent.
     *
     * @param testObject         the test object whose parent receives the healed element
     * @param healedParentElement the successfully found parent element
     * @return the same test object, with the healed parent attached as a cached web element
     */
    private TestObject createTestObjectWithHealedParent(TestObject testObject, WebElement healedParentElement) {
        TestObject parentObject = testObject.getParentObject();
        if (parentObject != null) {
            parentObject.setCachedWebElement(healedParentElement);
        }
        return testObject;
    }

    /**
     * Registers in both folders and logs the proposed locator for the original object.
     */
    private BrokenTestObject registerBrokenTestObjectAndLog(FindElementsResult findResult, TestObject originalTestObject, WebDriver webDriver) {
        BrokenTestObject healedTestObject = registerBrokenTestObject(findResult, originalTestObject, webDriver);
        SelfHealingController.logWarning(
                MessageFormat.format(StringConstants.KW_LOG_INFO_PROPOSE_ALTERNATE_LOCATOR,
                        originalTestObject.getObjectId(),
                        healedTestObject.getProposedLocator()));

        return healedTestObject;
    }

    /**
     * Registration happens twice with the same result: first in the report folder, then in the
     * self-healing folder. The returned object comes from the report-folder registration. The flag
     * marks that at least one object was healed during this run.
     */
    public static BrokenTestObject registerBrokenTestObject(FindElementsResult findResult, TestObject brokenTestObject, WebDriver webDriver) {
        // Register broken test object to report folder
        BrokenTestObject healedTestObject = registerBrokenTestObject(findResult, brokenTestObject, RunConfiguration.getReportFolder(), webDriver);

        // Register broken test object to the self-healing folder
        registerBrokenTestObject(findResult, brokenTestObject, SelfHealingController.getSelfHealingFolderPath(), webDriver);

        KeywordExecutionContext.setHasHealedSomeObjects(true);

        return healedTestObject;
    }

    public static BrokenTestObject registerBrokenTestObject(FindElementsResult findResult,
            TestObject brokenTestObject,
            String dataFolder,
            WebDriver webDriver) {
        List<WebElement> foundElements = findResult.getElements();
        // A non-empty result is required, since an empty list throws IndexOutOfBoundsException.
        // All callers in this class check for emptiness first.
        WebElement foundElement = foundElements.get(0);

        SelectorMethod recoveryMethod = findResult.getLocatorMethod();

        // An image match cannot be saved as a locator, so an XPath is proposed instead. The
        // recovery method is still recorded as IMAGE, so an IMAGE recovery yields proposed method
        // XPATH with an XPath generated from the matched element.
        SelectorMethod proposedMethod = recoveryMethod == SelectorMethod.IMAGE ?
                SelectorMethod.XPATH : recoveryMethod;

        String proposedLocator = recoveryMethod == SelectorMethod.IMAGE ?
                generateNewXPath(foundElement, webDriver) : findResult.getLocator();

        String elementScreenshot = findResult.getScreenshot();

        // If screenshot is not available, take a new one
        if (StringUtils.isBlank(elementScreenshot)) {
            elementScreenshot = SelfHealingController.takeScreenShot(webDriver, foundElement, brokenTestObject, recoveryMethod.name());
            findResult.setScreenshot(elementScreenshot);
        }

        // Copy the screenshot into the data folder
        if (StringUtils.isNotBlank(elementScreenshot)) {
            try {
                String screenshotRelativePath = SelfHealingController.getRelativePathToSelfHealingDir(elementScreenshot);
                String destScreenshotPath = FilenameUtils.concat(dataFolder, screenshotRelativePath);
                File destScreenshot = new File(destScreenshotPath);
                // An existing file is never overwritten. After a failed copy, the original path is
                // kept.
                if (!destScreenshot.exists()) {
                    FileUtils.copyFile(new File(elementScreenshot), destScreenshot);
                }
                elementScreenshot = destScreenshotPath;
            } catch (IOException exception) {
                SelfHealingController.logWarning(
                        MessageFormat.format(StringConstants.KW_LOG_INFO_COULD_NOT_SAVE_SCREENSHOT,
                                dataFolder,
                                exception.getMessage()), exception);
            }
        }
        // Convert to relative path if possible
        if (StringUtils.isNotBlank(elementScreenshot)) {
            // Paths inside the project directory are stored relative to it. Any other path stays
            // as it is.
            String projectDir = RunConfiguration.getProjectDir();
            if (FileUtil.isInBaseFolder(elementScreenshot, projectDir)) {
                elementScreenshot = FileUtil.getRelativePath(elementScreenshot, projectDir);
            }
        }

        return SelfHealingController.registerBrokenTestObject(brokenTestObject, proposedLocator,
                proposedMethod, recoveryMethod, elementScreenshot, dataFolder);
    }

    /**
     * Generates an alternative XPath expression for the given WebElement.
     *
     * <p>This method first attempts to generate an XPath based on the priority order defined
     * in the run configuration. If none of the priority-based XPaths
     * are available, it falls back to using the WebUICommonScripts.generateXPath method.
     *
     * @param element The WebElement for which to generate an XPath
     * @param webDriver The WebDriver instance used to execute the generation script
     * @return A String containing the generated XPath locator
     */
    public static String generateNewXPath(WebElement element, WebDriver webDriver) {
        // Generated XPaths are grouped by key. The first enabled priority entry whose list is
        // non-empty supplies its first XPath.
        Map<String, List<String>> generatedXPaths = WebUICommonScripts.generateXPaths(webDriver, element);
        List<Pair<String, Boolean>> xpathsPriority = RunConfiguration.getXPathsPriority();

        for (Pair<String, Boolean> xpath : xpathsPriority) {
            if (xpath.getRight() && generatedXPaths.containsKey(xpath.getLeft()) &&
                    !generatedXPaths.get(xpath.getLeft()).isEmpty()) {
                return generatedXPaths.get(xpath.getLeft()).get(0);
            }
        }

        // This fallback is used only when no enabled priority entry matched a non-empty list,
        // including when the priority list is empty.
        return WebUICommonScripts.generateXPath(webDriver, element);
    }
}
