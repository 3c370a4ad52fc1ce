/*
 * Stand-in for the web servers the app talks to: the update server, the download chunk host,
 * the log gateway and the S3 upload gateway. One small server on the JDK's HttpServer:
 *   GET  /<path>                 serves the file <folder>/<path>
 *   PUT  /<path>                 stores the body as <folder>/<path>
 *   POST /<path>                 appends the body to <folder>/<path> (Bearer token required)
 *   GET  /v2/s3/put/<path>       answers {"put": "<own URL>/<path>"} (Bearer token required)
 * Run: java -cp target/test-classes stub.WebStub PORT FOLDER
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WebStub {
    private static final String S3_PUT = "/v2/s3/put/";

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            } catch (Exception e) {
                answer(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File folder, String ownUrl) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean authorized = auth != null && auth.startsWith("Bearer ") && !auth.substring(7).trim().isEmpty();
        File file = new File(folder, path.startsWith(S3_PUT) ? path.substring(S3_PUT.length()) : path.substring(1));

        if (method.equals("GET") && path.startsWith(S3_PUT)) {
            if (!authorized) {
                answer(exchange, 401, new byte[0]);
                return;
            }
            String put = ownUrl + path.substring(S3_PUT.length());
            answer(exchange, 200, ("{\"put\": \"" + put + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET")) {
            if (file.isFile())
                answer(exchange, 200, Files.readAllBytes(file.toPath()));
            else
                answer(exchange, 404, new byte[0]);
        } else if (method.equals("PUT") || method.equals("POST")) {
            if (method.equals("POST") && !authorized) {
                answer(exchange, 401, new byte[0]);
                return;
            }
            file.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(file, method.equals("POST"))) {
                exchange.getRequestBody().transferTo(os);
            }
            answer(exchange, 200, new byte[0]);
        } else {
            answer(exchange, 405, new byte[0]);
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }
}
