/*
 * Holds the message patterns that web UI keywords log or throw, each a java.text.MessageFormat
 * pattern whose comment names what fills {0} and {1}. Inside a pattern a doubled single quote
 * stands for one literal quote, so ''{0}'' formats as the argument wrapped in single quotes. A
 * lone quote would instead open a quoted section and print the placeholder as literal text.
 * Callers hand a pattern and its arguments to MessageFormat.format, as WebElementNotFoundException
 * does with EXC_WEB_ELEMENT_W_ID_NOT_FOUND.
 */
package com.evvania.katalon.core.webui.constants;

/**
 * Messages of the web UI keywords, as MessageFormat patterns.
 */
public class StringConstants {

    /**
     * The private constructor leaves only the static fields in use, since no code outside the
     * class can create an instance.
     */
    private StringConstants() {
    }

    // {0}: object id, {1}: locator
    public static final String EXC_WEB_ELEMENT_W_ID_NOT_FOUND = "Web element with id: ''{0}'' located by ''{1}'' not found";

    // {0}: object id
    public static final String KW_EXC_WEB_ELEMENT_W_ID_DOES_NOT_HAVE_SATISFY_PROP = "Web element with id: ''{0}'' does not have any locator that can be used to find it";

    // {0}: locator
    public static final String KW_LOG_INFO_CANNOT_FIND_WEB_ELEMENT_BY_LOCATOR = "Cannot find web element by locator: ''{0}''";

    // {0}: XPath
    public static final String KW_LOG_INFO_COULD_NOT_FIND_WEB_ELEMENT_WITH_THIS_SMART_XPATH = "Could not find web element with smart XPath: ''{0}''";

    // {0}: XPath
    public static final String KW_LOG_INFO_FOUND_WEB_ELEMENT_WITH_THIS_SMART_XPATH = "Found web element with smart XPath: ''{0}''";

    /**
     * This pattern takes no arguments, so it can be logged as it stands. Passed through
     * MessageFormat it comes out unchanged, because it holds no quotes or braces.
     */
    public static final String KW_LOG_INFO_COULD_NOT_FIND_ANY_WEB_ELEMENT_WITH_SMART_XPATHS = "Could not find any web element with the smart XPaths";

    // {0}: object id
    public static final String KW_LOG_INFO_DEFAULT_LOCATOR_FAILED_TRY_SELF_HEALING = "Default locator of test object ''{0}'' failed, trying self-healing";

    // {0}: object id
    public static final String KW_LOG_DEBUG_HEALING_CANDIDATE_EMPTY_LOCATOR = "Skipping a recorded repair of test object ''{0}'': its locator is empty";

    // {0}: selector method, {1}: object id
    public static final String KW_LOG_DEBUG_SKIPPING_METHOD_EMPTY_LOCATOR = "Skipping selector method {0} of test object ''{1}'': its locator is empty";

    // {0}: parent object id
    public static final String KW_LOG_DEBUG_FAILED_TO_HEAL_SHADOW_PARENT = "Failed to heal shadow root parent ''{0}''";

    // {0}: error message
    public static final String KW_LOG_DEBUG_SHADOW_DOM_CHILD_FIND_FAILED = "Finding the shadow root child failed: {0}";

    // {0}: error message
    public static final String KW_LOG_DEBUG_PARENT_DEFAULT_SELECTOR_FAILED = "Default selector of the shadow root parent failed: {0}";

    // {0}: parent object id
    public static final String KW_LOG_DEBUG_APPLYING_SELF_HEALING_TO_SHADOW_PARENT = "Applying self-healing to shadow root parent ''{0}''";

    // {0}: object id, {1}: proposed locator
    public static final String KW_LOG_INFO_PROPOSE_ALTERNATE_LOCATOR = "Test object ''{0}'' was found by self-healing; proposed locator: ''{1}''";

    // {0}: folder, {1}: error message
    public static final String KW_LOG_INFO_COULD_NOT_SAVE_SCREENSHOT = "Could not save the screenshot into ''{0}'': {1}";

    // {0}: object id, {1}: error message
    public static final String KW_LOG_INFO_COULD_NOT_TAKE_SCREENSHOT = "Could not take a screenshot of test object ''{0}'': {1}";

    // {0}: image path
    public static final String KW_LOG_INFO_COULD_NOT_READ_IMAGE = "Could not read image ''{0}''";
}
