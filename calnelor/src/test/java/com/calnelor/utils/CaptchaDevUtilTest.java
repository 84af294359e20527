/*
 * Checks that CaptchaDevUtil.getCaptcha shows the captcha image in a window titled with the
 * captcha label and returns the line typed on standard input. A loopback server serves a page with
 * an img element and a small PNG drawn in memory, and HtmlUnit loads the page. A helper thread
 * waits for the window to become visible, then writes the answer through a pipe set as System.in.
 * The window must be gone once the line is read; the original System.in, the frames and the server
 * are restored or stopped whatever happens.
 */
package com.calnelor.utils;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlImage;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.sun.net.httpserver.HttpServer;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Needs a display: run under xvfb-run, as .ci/run does.
 */
class CaptchaDevUtilTest {

    @Test
    void theImageIsShownAndTheTypedLineReturned() throws Exception {
        // The answer comes from the typed line, so any small image works; this one just holds four
        // drawn characters.
        BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.drawString("7Kx2", 10, 15);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Requests ending in .png get the image, and any other path gets the page whose img
            // points at /captcha.png.
            boolean isImage = exchange.getRequestURI().getPath().endsWith(".png");
            byte[] body = isImage ? png.toByteArray()
                    : "<html><body><img id='captcha' src='/captcha.png'/></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", isImage ? "image/png" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // System.in is global, so the original is kept and restored in finally.
        InputStream stdin = System.in;
        try (WebClient webClient = WebClientUtil.getWebClient("", false)) {
            HtmlPage page = webClient.getPage("http://127.0.0.1:" + server.getAddress().getPort() + "/login");
            HtmlImage captcha = (HtmlImage) page.getElementById("captcha");
            PipedOutputStream keyboard = new PipedOutputStream();
            // getCaptcha's input comes from System.in, so the pipe's output end acts as the
            // keyboard.
            System.setIn(new PipedInputStream(keyboard));
            // A one-element array lets the lambda record whether the window appeared, since
            // captured locals must be effectively final.
            boolean[] shown = new boolean[1];
            Thread typist = new Thread(() -> {
                try {
                    // Polls up to 100 times at 50 ms, about five seconds, and writes the answer
                    // even if the window never showed, so getCaptcha is not left waiting forever.
                    for (int i = 0; i < 100 && !shown[0]; i++) {
                        shown[0] = Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isVisible() && "验证码".equals(f.getTitle()));
                        Thread.sleep(50);
                    }
                    keyboard.write("7Kx2\n".getBytes(StandardCharsets.UTF_8));
                    // Closing the pipe ends the input after the single line.
                    keyboard.close();
                } catch (IOException | InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            typist.start();
            assertEquals("7Kx2", CaptchaDevUtil.getCaptcha(captcha));
            // shown is set before the line is written, so true here means the window was visible
            // before typing.
            assertTrue(shown[0], "the window is shown while the line is typed");
            assertTrue(Arrays.stream(Frame.getFrames()).noneMatch(f -> f.isDisplayable() && "验证码".equals(f.getTitle())),
                    "and closed once it is read");
        } finally {
            System.setIn(stdin);
            // Disposing every frame keeps a window that was left open from affecting later tests
            // on the same display.
            Arrays.stream(Frame.getFrames()).forEach(Frame::dispose);
            server.stop(0);
        }
    }
}
