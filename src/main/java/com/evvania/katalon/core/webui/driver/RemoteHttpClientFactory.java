/*
 * Hands Selenium's remote HTTP layer one OkHttp client supplied at construction, returning that
 * single instance for every URL requested.
 */
package com.evvania.katalon.core.webui.driver;

import java.net.URL;

import org.openqa.selenium.remote.http.HttpClient;
import org.openqa.selenium.remote.internal.OkHttpClient;

public class RemoteHttpClientFactory implements HttpClient.Factory {

    /**
     * Set once in the constructor and never replaced, so every client this factory returns is this
     * object.
     */
    final OkHttpClient okHttpClient;

    public RemoteHttpClientFactory(final OkHttpClient client) {
        this.okHttpClient = client;
    }

    @Override
    public void cleanupIdleClients() {

    }

    // The same client is shared for every URL.
    @Override
    public HttpClient createClient(final URL url) {
        return okHttpClient;
    }

    @Override
    public HttpClient.Builder builder() {
        return null;
    }
}
