/*
 * Stand-in for the DingTalk robot webhook, for local runs and tests only: not the real service.
 * Appends the body of every POST to FILE, one message a line, and answers as the robot does on success.
 * Run: java stubs/DingTalkStub.java PORT FILE
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class DingTalkStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path file = Paths.get(args[1]).toAbsolutePath();
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int status = 405;
            byte[] answer = new byte[0];
            if ("POST".equals(exchange.getRequestMethod())) {
                String message;
                try (InputStream in = exchange.getRequestBody()) {
                    message = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ');
                }
                synchronized (DingTalkStub.class) {
                    Files.write(file, (message + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                // Any POST body is answered as a success here, while the DingTalk robot answers a
                // nonzero errcode for messages it rejects.
                status = 200;
                answer = "{\"errcode\":0,\"errmsg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            if (answer.length > 0) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        System.out.println("DingTalk webhook stand-in on 127.0.0.1:" + port + ", messages in " + file);
    }
}
