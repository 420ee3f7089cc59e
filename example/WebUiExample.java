/*
 * Serves a two-resource page from an embedded HTTP server on a free loopback port, opens it in
 * headless Chromium and registers that browser with DriverFactory before any lookup. It finds the
 * Save button by a working XPath, then runs the self-healing finder on an object whose XPath
 * matches nothing, reads the recorded repair and prints it. Page traffic goes to a trace session
 * rooted in a fresh temporary project folder, which is flushed before the network trace's lines
 * are counted.
 */
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

import com.evvania.katalon.core.configuration.RunConfiguration;
import com.evvania.katalon.core.keyword.internal.KeywordExecutionContext;
import com.evvania.katalon.core.testobject.BrokenTestObject;
import com.evvania.katalon.core.testobject.SelectorMethod;
import com.evvania.katalon.core.testobject.TestObject;
import com.evvania.katalon.core.webui.common.internal.SelfHealingController;
import com.evvania.katalon.core.webui.driver.DriverFactory;
import com.evvania.katalon.core.webui.model.FindElementParams;
import com.evvania.katalon.core.webui.model.WebUiElementFinder;
import com.evvania.katalon.core.webui.model.WebUiElementFinderWithSelfHealing;
import com.evvania.katalon.core.webui.trace.HarTracer;
import com.evvania.katalon.core.webui.trace.TraceSession;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves a small page on 127.0.0.1, finds a button on it, heals a test object whose XPath is
 * broken and records the page's traffic into a trace folder.
 */
public class WebUiExample {

    public static void main(String[] args) throws Exception {
        byte[] page = ("<!DOCTYPE html><html><head><link rel='stylesheet' href='/style.css'></head>"
                + "<body><div id='app'><button id='save'>Save</button></div></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        byte[] style = "button { color: navy; }".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back later through getAddress();
        // backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only paths ending in ".css" get the stylesheet, so the page's /style.css link loads
            // it; every other path, "/" included, gets the HTML.
            boolean css = exchange.getRequestURI().getPath().endsWith(".css");
            byte[] body = css ? style : page;
            exchange.getResponseHeaders().set("Content-Type", css ? "text/css" : "text/html");
            // Passing the exact body length sends a fixed Content-Length instead of chunked
            // encoding.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        File projectDir = Files.createTempDirectory("webui-example").toFile();
        // RunConfiguration.getProjectDir reads this property, so the run uses the temporary folder
        // and not the working directory.
        System.setProperty(RunConfiguration.PROJECT_DIR, projectDir.getPath());
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
        ChromeOptions options = new ChromeOptions().setBinary("/usr/bin/chromium");
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--no-first-run");
        ChromeDriver driver = new ChromeDriver(options);
        try {
            DriverFactory.changeWebDriver(driver);
            File traceDir = new File(projectDir, "trace");
            HarTracer.attachIfNeeded(new TraceSession(traceDir));
            driver.get("http://127.0.0.1:" + server.getAddress().getPort() + "/");

            TestObject save = new TestObject("Page_Example/button_Save");
            save.setSelectorMethod(SelectorMethod.XPATH);
            save.getSelectorCollection().put(SelectorMethod.XPATH, "//button[@id='save']");
            WebElement found = new WebUiElementFinder().findElement(new FindElementParams(driver, save));
            System.out.println("Found: <" + found.getTagName() + "> " + found.getText());

            TestObject broken = new TestObject("Page_Example/button_Save_renamed");
            broken.setSelectorMethod(SelectorMethod.XPATH);
            // No element has id "store", so this XPath fails, while the CSS entry below does match
            // the button inside div#app.
            broken.getSelectorCollection().put(SelectorMethod.XPATH, "//button[@id='store']");
            broken.getSelectorCollection().put(SelectorMethod.CSS, "#app > button");
            KeywordExecutionContext.setRunningWebUI(true);
            WebElement healed = new WebUiElementFinderWithSelfHealing().findElement(new FindElementParams(driver, broken));
            // iterator().next() throws NoSuchElementException when no repair was recorded for this
            // object.
            BrokenTestObject repair = SelfHealingController.findBrokenTestObjects(broken).iterator().next();
            System.out.println("Healed: <" + healed.getTagName() + "> " + healed.getText() + ", proposed "
                    + repair.getProposedMethod() + " locator: " + repair.getProposedLocator());

            HarTracer.stopAndFlush(5000);
            System.out.println("Trace: " + traceDir + " ("
                    + Files.readAllLines(new File(traceDir, "trace.network").toPath()).size() + " network lines)");
        } finally {
            driver.quit();
            server.stop(0);
        }
    }
}
