package com.evvania.katalon.core.webui.common;

import java.util.List;
import java.util.Map;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Page scripts that describe an element.
 */
public class WebUICommonScripts {

    /**
     * Returns the element's XPaths by kind: "xpath:attributes" (the tag with every attribute but
     * style), "xpath:idRelative" (a path below the nearest ancestor with an id) and
     * "xpath:position" (the path from the document's root). A kind the element does not allow has
     * an empty list.
     */
    private static final String GENERATE_XPATHS_SCRIPT = """
            var element = arguments[0];
            function literal(value) {
                return value.indexOf("'") < 0 ? "'" + value + "'" : '"' + value + '"';
            }
            function step(node) {
                var index = 0, count = 0;
                for (var sibling = node.parentNode.firstElementChild; sibling; sibling = sibling.nextElementSibling) {
                    if (sibling.tagName === node.tagName) {
                        count++;
                        if (sibling === node) {
                            index = count;
                        }
                    }
                }
                return node.tagName.toLowerCase() + (count > 1 ? '[' + index + ']' : '');
            }
            function pathBelow(node, ancestor) {
                var steps = [];
                for (; node !== ancestor && node.nodeType === 1; node = node.parentNode) {
                    steps.unshift(step(node));
                }
                return steps.join('/');
            }
            var result = {'xpath:attributes': [], 'xpath:idRelative': [], 'xpath:position': []};
            var conditions = [];
            for (var i = 0; i < element.attributes.length; i++) {
                var attribute = element.attributes[i];
                if (attribute.name !== 'style') {
                    conditions.push('@' + attribute.name + '=' + literal(attribute.value));
                }
            }
            if (conditions.length > 0) {
                result['xpath:attributes'].push('//' + element.tagName.toLowerCase() + '[' + conditions.join(' and ') + ']');
            }
            for (var ancestor = element.parentNode; ancestor && ancestor.nodeType === 1; ancestor = ancestor.parentNode) {
                if (ancestor.id) {
                    result['xpath:idRelative'].push('//*[@id=' + literal(ancestor.id) + ']/' + pathBelow(element, ancestor));
                    break;
                }
            }
            result['xpath:position'].push('/' + pathBelow(element, null));
            return result;
            """;

    private WebUICommonScripts() {
    }

    /**
     * Returns the element's XPaths by kind: "xpath:attributes", "xpath:idRelative" and
     * "xpath:position".
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> generateXPaths(WebDriver webDriver, WebElement element) {
        return (Map<String, List<String>>) ((JavascriptExecutor) webDriver).executeScript(GENERATE_XPATHS_SCRIPT,
                element);
    }

    /**
     * Returns the element's XPath from the document's root, e.g. /html/body/div[2]/button.
     */
    public static String generateXPath(WebDriver webDriver, WebElement element) {
        return generateXPaths(webDriver, element).get("xpath:position").get(0);
    }
}
