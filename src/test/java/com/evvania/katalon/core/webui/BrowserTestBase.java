package com.evvania.katalon.core.webui;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

import com.evvania.katalon.core.configuration.RunConfiguration;
import com.evvania.katalon.core.webui.driver.DriverFactory;
import com.sun.net.httpserver.HttpServer;

/**
 * Headless Chromium and a page server on 127.0.0.1 for the tests; each test gets a new project
 * folder.
 */
public abstract class BrowserTestBase {

    protected static ChromeDriver driver;

    protected static HttpServer server;

    /** Served pages: path to content type and body. A path with no entry closes the connection. */
    protected static final Map<String, String[]> PAGES = new ConcurrentHashMap<>();

    protected Path projectDir;

    @BeforeAll
    static void openBrowser() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String[] page = PAGES.get(path);
            // DevTools events are handled on threads of their own: pauses keep a request's events
            // in order, but for pages under /at-once/.
            boolean paused = !path.startsWith("/at-once/");
            if (paused) {
                pause();
            }
            if (page == null) {
                exchange.close();
                return;
            }
            byte[] body = page[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", page[0]);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.flush();
                if (paused) {
                    pause();
                }
                out.write(body);
            }
        });
        // A handler that waits holds up no other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        PAGES.put("/smart-locator.js", new String[] { "text/javascript",
                Files.readString(new File("stubs/smart-locator.js").toPath()) });
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
        ChromeOptions options = new ChromeOptions().setBinary("/usr/bin/chromium");
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--no-first-run", "--window-size=800,600");
        driver = new ChromeDriver(options);
        DriverFactory.changeWebDriver(driver);
    }

    protected static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @AfterAll
    static void closeBrowser() {
        driver.quit();
        server.stop(0);
    }

    @BeforeEach
    void newProject() throws IOException {
        projectDir = Files.createTempDirectory("webui-test");
        System.setProperty(RunConfiguration.PROJECT_DIR, projectDir.toString());
    }

    protected static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves the HTML body at a path of its own and loads it. */
    protected static void load(String html) {
        String path = "/page" + PAGES.size() + ".html";
        PAGES.put(path, new String[] { "text/html", "<!DOCTYPE html><html><body>" + html + "</body></html>" });
        driver.get(url(path));
    }
}
