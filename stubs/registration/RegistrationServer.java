// Stand-in for the app's registration server, which can't be had here.
// Run: java stubs/registration/RegistrationServer.java PORT, and point the app at it with the
// JVM's http.proxyHost/http.proxyPort. It records each device registration and answers
// "success" only when appid, devicetoken and topic are all given, else "failure".
package registration;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegistrationServer {

    public static final List<Map<String, String>> registrations = new ArrayList<>();

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/deviceRegistration", exchange -> {
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            boolean complete = !params.getOrDefault("appid", "").isEmpty()
                    && !params.getOrDefault("devicetoken", "").isEmpty()
                    && !params.getOrDefault("topic", "").isEmpty();
            if (complete) {
                synchronized (registrations) {
                    registrations.add(params);
                }
                System.out.println("registered " + params);
            }
            byte[] answer = (complete ? "success" : "failure").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        System.out.println("registration server on 127.0.0.1:" + args[0]);
    }
}
