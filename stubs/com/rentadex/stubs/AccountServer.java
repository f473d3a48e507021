/*
 * Stand-in for the RentaDex account server, a sign-in service that is not rebuilt here. It answers the SDK's two
 * requests, /login and /fastRegister, on 127.0.0.1 at a free port, with the accounts kept in memory.
 */
package com.rentadex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AccountServer {
    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Integer> userIds = new ConcurrentHashMap<>();
    private final AtomicInteger nextUserId = new AtomicInteger(10000);

    public AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", ex -> answer(ex, login(query(ex))));
        server.createContext("/fastRegister", ex -> answer(ex, fastRegister()));
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // Makes an account and gives its user id.
    public int addAccount(String account, String password) {
        int userId = nextUserId.incrementAndGet();
        passwords.put(account, password);
        userIds.put(account, userId);
        return userId;
    }

    public void stop() {
        server.stop(0);
    }

    private String login(Map<String, String> q) {
        String password = passwords.get(q.get("account"));
        if (password == null)
            return "{\"ret\":-1,\"msg\":\"account does not exist\"}";
        if (!password.equals(q.get("password")))
            return "{\"ret\":-2,\"msg\":\"wrong password\"}";
        return String.format("{\"ret\":0,\"msg\":\"succeed\",\"data\":{\"user_id\":\"%d\",\"session_id\":\"%s\",\"platformType\":\"%s\"}}",
                userIds.get(q.get("account")), UUID.randomUUID(), q.get("platformType"));
    }

    private String fastRegister() {
        String account = "guest" + UUID.randomUUID().toString().substring(0, 8);
        String password = UUID.randomUUID().toString().substring(0, 8);
        addAccount(account, password);
        return String.format("{\"ret\":0,\"msg\":\"succeed\",\"account\":\"%s\",\"password\":\"%s\"}", account, password);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                q.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void answer(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
