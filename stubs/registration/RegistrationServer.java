// Stand-in for the app's registration server, which can't be had here.
// Run: java stubs/registration/RegistrationServer.java PORT, and point the app at it with the
// JVM's https.proxyHost/https.proxyPort: it opens the proxy tunnel and answers inside it over TLS
// with the key in registration.p12 (keytool's self-signed certificate for registration.example,
// password "registration"; a client trusts it with javax.net.ssl.trustStore). It records each
// device registration and answers "success" only when appid, devicetoken and topic are all given,
// else "failure".
package registration;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class RegistrationServer {

    public static final List<Map<String, String>> registrations = new ArrayList<>();

    private static final char[] PASSWORD = "registration".toCharArray();

    public static ServerSocket start(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/registration/registration.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!listener.isClosed()) {
                try (Socket socket = listener.accept()) {
                    readRequestLine(socket.getInputStream());
                    socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
                    tunnel.setUseClientMode(false);
                    String target = readRequestLine(tunnel.getInputStream()).split(" ")[1];
                    tunnel.getOutputStream().write(answer(target.substring(target.indexOf('?') + 1)));
                    tunnel.close();
                } catch (Exception ex) {
                    if (!listener.isClosed()) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
        return listener;
    }

    /** Reads a request's head and gives its first line. */
    private static String readRequestLine(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int next = in.read();
            if (next < 0) {
                throw new EOFException("request ended early");
            }
            head.append((char) next);
        }
        return head.substring(0, head.indexOf("\r\n"));
    }

    private static byte[] answer(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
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
        String body = complete ? "success" : "failure";
        return ("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
                + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII);
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        System.out.println("registration server on 127.0.0.1:" + args[0]);
    }
}
