/*
 * Stand-in for the SMS back end, which can't be had here: it serves sendSms.php and solde.php
 * on localhost for OrangeSms and its example.
 * Usage: java stubs/SmsServer.java PORT CLIENT_ID CLIENT_SECRET TOKEN UNITS
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SmsServer {

    private static int units;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String clientId = args[1], clientSecret = args[2], token = args[3];
        units = Integer.parseInt(args[4]);
        String expires = LocalDate.now().plusYears(1).toString();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sendSms.php", exchange -> {
            Map<String, String> form = form(exchange);
            String tel = form.getOrDefault("tel", "");
            if (clientId.equals(form.get("clientId")) && clientSecret.equals(form.get("clientSecret"))
                    && units > 0) {
                units--;
                System.out.println(tel + ": " + form.get("message"));
                answer(exchange, "{\"status\":\"sent\",\"tel\":\"" + json(tel) + "\"}");
            } else {
                answer(exchange, "{\"status\":\"refused\",\"tel\":\"" + json(tel) + "\"}");
            }
        });
        server.createContext("/solde.php", exchange -> {
            if (token.equals(form(exchange).get("token"))) {
                answer(exchange, "[{\"availableUnits\":" + units + ",\"expires\":\"" + expires + "\"}]");
            } else {
                answer(exchange, "{\"error\":\"invalid token\"}");
            }
        });
        server.start();
        System.out.println("SmsServer on http://localhost:" + port + "/");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
