package com.evvania.katalon.core.configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Settings of the current run, each read from a Java system property with a default.
 */
public class RunConfiguration {

    /** The project folder; the working directory by default. */
    public static final String PROJECT_DIR = "webui.projectDir";

    /** The report folder of this run; a folder "Reports" under the project folder by default. */
    public static final String REPORT_FOLDER = "webui.reportFolder";

    /** Comma-separated keywords that never self-heal; none by default. */
    public static final String EXCLUDED_KEYWORDS = "webui.selfHealing.excludedKeywords";

    /**
     * Comma-separated XPath kinds in order of priority, each as kind=enabled, e.g.
     * "xpath:idRelative=true,xpath:position=false"; every kind, enabled, by default.
     */
    public static final String XPATHS_PRIORITY = "webui.xpathsPriority";

    private static final String DEFAULT_XPATHS_PRIORITY = "xpath:attributes=true,xpath:idRelative=true,xpath:position=true";

    private RunConfiguration() {
    }

    /**
     * Returns the absolute path of the project folder.
     */
    public static String getProjectDir() {
        return new File(System.getProperty(PROJECT_DIR, System.getProperty("user.dir"))).getAbsolutePath();
    }

    /**
     * Returns the absolute path of this run's report folder.
     */
    public static String getReportFolder() {
        String reportFolder = System.getProperty(REPORT_FOLDER);
        return StringUtils.isBlank(reportFolder) ? new File(getProjectDir(), "Reports").getAbsolutePath()
                : new File(reportFolder).getAbsolutePath();
    }

    /**
     * Returns the keywords for which self-healing is not tried.
     */
    public static List<String> getExcludedWebUIKeywordsFromSelfHealing() {
        return Arrays.asList(StringUtils.split(System.getProperty(EXCLUDED_KEYWORDS, ""), ", "));
    }

    /**
     * Returns the XPath kinds in order of priority, each paired with whether it is enabled.
     */
    public static List<Pair<String, Boolean>> getXPathsPriority() {
        List<Pair<String, Boolean>> priority = new ArrayList<>();
        for (String entry : StringUtils.split(System.getProperty(XPATHS_PRIORITY, DEFAULT_XPATHS_PRIORITY), ",")) {
            priority.add(Pair.of(StringUtils.substringBefore(entry, "=").trim(),
                    !"false".equalsIgnoreCase(StringUtils.substringAfter(entry, "=").trim())));
        }
        return priority;
    }
}
