package com.evvania.katalon.core.webui.common.internal;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

import com.evvania.katalon.core.logging.KeywordLogger;
import com.evvania.katalon.core.webui.constants.StringConstants;

/**
 * Finds an element by its picture.
 */
public class ImageLocatorController {

    private static final KeywordLogger logger = KeywordLogger.getInstance(ImageLocatorController.class);

    /** How far each colour channel of a page pixel may stray from the picture's. */
    private static final int CHANNEL_TOLERANCE = 16;

    private static final long RETRY_INTERVAL_MS = 500;

    private ImageLocatorController() {
    }

    /**
     * Looks for the pixels of the PNG file in a screenshot of the page and returns the element at
     * the centre of the match, trying until timeoutSeconds have passed (0: once). Returns an empty
     * list when the picture is not on the page or cannot be read.
     */
    public static List<WebElement> findElementByScreenShot(WebDriver webDriver, String imagePath, int timeoutSeconds) {
        BufferedImage picture;
        try {
            picture = ImageIO.read(new File(imagePath));
        } catch (IOException e) {
            picture = null;
        }
        if (picture == null) {
            logger.logWarning(MessageFormat.format(StringConstants.KW_LOG_INFO_COULD_NOT_READ_IMAGE, imagePath));
            return Collections.emptyList();
        }
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        while (true) {
            try {
                BufferedImage page = ImageIO.read(new ByteArrayInputStream(
                        ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.BYTES)));
                int[] match = findPicture(page, picture);
                if (match != null) {
                    Object element = ((JavascriptExecutor) webDriver).executeScript(
                            "return document.elementFromPoint(arguments[0] / window.devicePixelRatio,"
                                    + " arguments[1] / window.devicePixelRatio);",
                            match[0] + picture.getWidth() / 2, match[1] + picture.getHeight() / 2);
                    if (element instanceof WebElement) {
                        return Collections.singletonList((WebElement) element);
                    }
                }
                if (System.currentTimeMillis() + RETRY_INTERVAL_MS > deadline) {
                    return Collections.emptyList();
                }
                Thread.sleep(RETRY_INTERVAL_MS);
            } catch (IOException e) {
                return Collections.emptyList();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return Collections.emptyList();
            }
        }
    }

    /**
     * Returns the top left corner of the first place where the picture stands in the page, or
     * null.
     */
    private static int[] findPicture(BufferedImage page, BufferedImage picture) {
        int pageWidth = page.getWidth();
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pagePixels = page.getRGB(0, 0, pageWidth, page.getHeight(), null, 0, pageWidth);
        int[] picturePixels = picture.getRGB(0, 0, width, height, null, 0, width);
        for (int top = 0; top + height <= page.getHeight(); top++) {
            for (int left = 0; left + width <= pageWidth; left++) {
                if (matchesAt(pagePixels, pageWidth, picturePixels, width, left, top)) {
                    return new int[] { left, top };
                }
            }
        }
        return null;
    }

    private static boolean matchesAt(int[] pagePixels, int pageWidth, int[] picturePixels, int width, int left,
            int top) {
        for (int i = 0; i < picturePixels.length; i++) {
            int a = pagePixels[(top + i / width) * pageWidth + left + i % width];
            int b = picturePixels[i];
            for (int shift = 0; shift <= 16; shift += 8) {
                if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > CHANNEL_TOLERANCE) {
                    return false;
                }
            }
        }
        return true;
    }
}
