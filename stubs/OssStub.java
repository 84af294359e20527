/*
 * Stand-in for Aliyun OSS, for local runs and tests only: not the real service.
 * Path-style object storage: PUT /{bucket}/{key} stores the body under FOLDER/{bucket}/{key}, GET returns it.
 * Signatures are not checked. Run: java stubs/OssStub.java PORT FOLDER
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

public class OssStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } catch (Exception e) {
                reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8), null);
            }
        });
        server.start();
        System.out.println("OSS stand-in on 127.0.0.1:" + port + ", objects in " + folder);
    }

    private static void handle(HttpExchange exchange, Path folder) throws Exception {
        String objectPath = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring(1);
        Path file = folder.resolve(objectPath).normalize();
        if (!file.startsWith(folder) || objectPath.indexOf('/') < 1) {
            reply(exchange, 400, "bad object path".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        switch (exchange.getRequestMethod()) {
            case "PUT": {
                byte[] body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = in.readAllBytes();
                }
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                System.out.println("PUT " + objectPath + " (" + body.length + " bytes)");
                reply(exchange, 200, new byte[0], etag(body));
                break;
            }
            case "GET":
            case "HEAD": {
                if (!Files.isRegularFile(file)) {
                    // Answers 404 with the plain text NoSuchKey, where real OSS sends an XML error
                    // document carrying that code.
                    reply(exchange, 404, "NoSuchKey".getBytes(StandardCharsets.UTF_8), null);
                    return;
                }
                byte[] body = Files.readAllBytes(file);
                reply(exchange, 200, body, etag(body));
                break;
            }
            default:
                // Every other method, DELETE included, gets 405 here, where real OSS deletes the
                // object.
                reply(exchange, 405, new byte[0], null);
        }
    }

    private static String etag(byte[] body) throws Exception {
        return "\"" + HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(body)) + "\"";
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String etag) throws IOException {
        exchange.getResponseHeaders().add("x-oss-request-id", Long.toHexString(System.nanoTime()));
        if (etag != null) {
            exchange.getResponseHeaders().add("ETag", etag);
        }
        boolean noBody = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
