/*
 * Platzhalter (stand-in) für den Alarmserver, der hier nicht zu haben ist: er bedient über HTTPS
 * nur alarmmodul_auth3.php mit action=valid_fcm, merkt sich jede erhaltene msg_id-Liste (und gibt
 * sie aus) und antwortet 200; jede andere action bekommt 400.
 *
 * Start von Hand: java -cp target/classes alarmserver.AlarmServer [keystore] [passwort] [port]
 */
package alarmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AlarmServer {

    /** Alle erhaltenen msg_id-Listen, in der Reihenfolge ihres Eingangs. */
    public static final List<String> receivedIds = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws Exception {
        String keystore = args.length > 0 ? args[0] : "target/alarmserver.p12";
        String password = args.length > 1 ? args[1] : "alarmserver";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        start(port, keystore, password);
        System.out.println("Alarmserver läuft auf Port " + port);
    }

    public static HttpsServer start(int port, String keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/alarmmodul_auth3.php", AlarmServer::auth);
        server.start();
        return server;
    }

    private static void auth(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        int status;
        String body;
        if ("valid_fcm".equals(params.get("action")) && params.containsKey("msg_id")) {
            receivedIds.add(params.get("msg_id"));
            System.out.println("valid_fcm msg_id=" + params.get("msg_id"));
            status = 200;
            body = "OK";
        } else {
            status = 400;
            body = "unbekannte Aktion";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
