/*
 * Stand-in for the register server, which can't be had here: a small HTTP server on loopback,
 * for the tests and the example. It is not part of the library.
 *
 * A POST whose JSON body has magic_tag ss_app_log and a header with an aid is answered with the
 * header's device_id and install_id, or new ones unique for this run where the header has none,
 * a new ssid, bd_did and cd, and the magic_tag. Anything else gets a JSON answer without ids.
 * One line is printed per request.
 *
 * Run: mvn -q test-compile exec:java -Dexec.args=PORT
 */
package app.register.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterServer {
    public static final String REGISTER_PATH = "/service/2/device_register/";

    /** The JSON bodies received, in order. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());
    private final HttpServer server;

    /** Starts listening on the loopback port given; 0 takes a free one. */
    public RegisterServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getRegisterUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + REGISTER_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(body);
            requests.add(request);
            JSONObject header = request.optJSONObject("header");
            if ("POST".equals(exchange.getRequestMethod())
                    && "ss_app_log".equals(request.optString("magic_tag"))
                    && header != null && !header.optString("aid").isEmpty()) {
                answer.put("magic_tag", "ss_app_log");
                answer.put("device_id", idOf(header, "device_id"));
                answer.put("install_id", idOf(header, "install_id"));
                answer.put("ssid", UUID.randomUUID().toString());
                answer.put("bd_did", UUID.randomUUID().toString());
                answer.put("cd", UUID.randomUUID().toString());
            } else {
                answer.put("message", "not a register request");
            }
        } catch (JSONException ex) {
            answer = new JSONObject();
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + answer);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String idOf(JSONObject header, String key) {
        String id = header.optString(key);
        return id.isEmpty() ? String.valueOf(lastId.incrementAndGet()) : id;
    }

    public static void main(String[] args) throws IOException {
        RegisterServer server = new RegisterServer(Integer.parseInt(args[0]));
        System.out.println("register server stand-in listening at " + server.getRegisterUri());
    }
}
