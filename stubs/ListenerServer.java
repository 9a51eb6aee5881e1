/*
 * A stand-in for the app's server, which can't be had here: HTTPS on localhost:8443 with the
 * self-signed key in stubs/localhost.p12, Basic auth, and GET /NAME answering the file NAME of a
 * folder (episodes.lst, messages.blm). Run alone from the project's root:
 *   java stubs/ListenerServer.java FOLDER USERNAME PASSWORD
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves one folder's files over HTTPS on localhost once start is called, using the PKCS12 key
 * store for TLS. Each request's Authorization header must equal the Basic value built from the
 * constructor's credentials, or it gets 401. Otherwise a path that is not a regular file gets 404,
 * and any other path gets the file's bytes.
 */
public class ListenerServer {
    public static final int PORT = 8443;
    private static final String KEY_STORE = "stubs/localhost.p12";
    private static final char[] KEY_STORE_PASSWORD = "listener".toCharArray();

    private final HttpsServer server;

    public ListenerServer(final File folder, String username, String password) throws Exception {
        final String expected = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, new byte[0]);
            } else if (!file.isFile()) {
                answer(exchange, 404, new byte[0]);
            } else {
                answer(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        });
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public ListenerServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new ListenerServer(new File(args[0]), args[1], args[2]).start();
        System.out.println("Serving " + args[0] + " on https://localhost:" + PORT + "/");
    }
}
