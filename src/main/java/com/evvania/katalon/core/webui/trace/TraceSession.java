package com.evvania.katalon.core.webui.trace;

import java.io.File;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One trace recording: a trace folder holding the network file, one JSON line per event, and the
 * resources folder, one file per captured body named by its content hash.
 */
public class TraceSession {

    private final String contextId = "context-" + UUID.randomUUID();

    private final File networkFile;

    private final File resourcesDir;

    private final Set<String> resourceKeys = ConcurrentHashMap.newKeySet();

    /**
     * Creates a session that records into the given trace folder.
     */
    public TraceSession(File traceDir) {
        this.networkFile = new File(traceDir, "trace.network");
        this.resourcesDir = new File(traceDir, "resources");
    }

    public String getContextId() {
        return contextId;
    }

    public File getNetworkFile() {
        return networkFile;
    }

    public File getResourcesDir() {
        return resourcesDir;
    }

    /**
     * Returns the names of the resource files already written in this session.
     */
    public Set<String> getResourceKeys() {
        return resourceKeys;
    }
}
