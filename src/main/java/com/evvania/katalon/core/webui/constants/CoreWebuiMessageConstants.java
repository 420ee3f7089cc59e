package com.evvania.katalon.core.webui.constants;

/**
 * Messages of the web UI core, as MessageFormat patterns.
 */
public class CoreWebuiMessageConstants {

    private CoreWebuiMessageConstants() {
    }

    // {0}: object id, {1}: parent object id
    public static final String MSG_INFO_WEB_ELEMENT_HAVE_PARENT_SHADOW_ROOT = "Web element ''{0}'' is inside the shadow root of ''{1}''";
}
