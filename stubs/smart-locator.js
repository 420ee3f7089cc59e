// Stand-in for the page-side smart-locator script, outside code that this project does not have: it defines the object and function that WebUiElementFinder calls, and finds the element by CSS selector.
var katalonSmartLocator = {
    find_element_by_smart_locator: function (locator) {
        return document.querySelector(locator);
    }
};
