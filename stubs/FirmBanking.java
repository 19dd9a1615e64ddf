/*
 * Stand-in for the firm banking API (phone identification OTP, bank account ARS call and
 * depositor inquiry). It is not the real API: it checks requests against its seed data, keeps its
 * transactions in memory and plays the person's phone through two extra endpoints.
 *
 * Run: java stubs/FirmBanking.java <port> [seed file]   (the code reaches it through DOZN_FIRM_BANKING_*)
 *   POST /api/rt/v1/mb/authenticate         subscriber check, then a 6-digit OTP "sent by SMS" to phone_no
 *   POST /api/rt/v1/mb/authenticate/check   the OTP kept under org_tr_no, at most 3 minutes old
 *   POST /api/ars/authenticate              "calls" phone_no for an existing account and depositor
 *   POST /api/ars/authenticate/check        the call of org_tr_no was answered with its auth_no
 *   POST /api/inquireDepositor              the depositor of an account
 * Extra endpoints for what the person's phone does:
 *   GET  /sms/{phone_no}                    the OTPs sent to the phone, oldest first, as a JSON array
 *   POST /ars/answer {"phone_no":..., "digits":...}   answers the newest call to the phone
 * Seed: FirmBanking.txt beside this file (key, subscriber and account lines).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirmBanking {
    record Otp(String phone, String code, long sentAt) {}
    static final class Call { String phone, authNo, answer; long number; }

    static String apiKey, orgCode;
    static final List<String[]> subscribers = new ArrayList<>(); // phone, carrier, name, identify_no
    static final Map<String, String> depositors = new ConcurrentHashMap<>(); // bank_code/account -> depositor
    static final Map<String, Otp> otps = new ConcurrentHashMap<>();
    static final Map<String, List<String>> smsInbox = new ConcurrentHashMap<>();
    static final Map<String, Call> calls = new ConcurrentHashMap<>();
    static final AtomicLong callCounter = new AtomicLong();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/FirmBanking.txt"))) {
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "key" -> { apiKey = f[1]; orgCode = f[2]; }
                case "subscriber" -> subscribers.add(new String[] {f[1], f[2], f[3], f[4]});
                case "account" -> depositors.put(f[1] + "/" + f[2], f[3]);
                default -> { }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", FirmBanking::handle);
        server.start();
        System.out.println("Firm banking stand-in on port " + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.startsWith("/sms/")) {
            List<String> codes = smsInbox.getOrDefault(path.substring("/sms/".length()), List.of());
            reply(exchange, 200, "[" + String.join(",", codes.stream().map(c -> "\"" + c + "\"").toList()) + "]");
            return;
        }
        if (path.equals("/ars/answer")) {
            Call call = calls.values().stream().filter(c -> c.phone.equals(field(json, "phone_no")) && c.answer == null)
                    .max(Comparator.comparingLong(c -> c.number)).orElse(null);
            if (call == null) {
                reply(exchange, 404, "{\"error\":\"no call to answer\"}");
            } else {
                call.answer = field(json, "digits");
                reply(exchange, 200, "{\"answered\":true}");
            }
            return;
        }
        if (!apiKey.equals(field(json, "api_key")) || !orgCode.equals(field(json, "org_code"))) {
            failure(exchange, 401, "E401", "Wrong api_key or org_code");
            return;
        }
        String trNo = field(json, "org_tr_no");
        switch (path) {
            case "/api/rt/v1/mb/authenticate" -> {
                boolean known = subscribers.stream().anyMatch(s -> s[0].equals(field(json, "phone_no")) && s[1].equals(field(json, "carrier"))
                        && s[2].equals(field(json, "name")) && s[3].equals(field(json, "identify_no")));
                if (!known || trNo == null) {
                    failure(exchange, 404, "E404", "No such subscriber");
                    return;
                }
                String code = String.format("%06d", random.nextInt(1_000_000));
                otps.put(trNo, new Otp(field(json, "phone_no"), code, System.currentTimeMillis()));
                smsInbox.computeIfAbsent(field(json, "phone_no"), k -> new ArrayList<>()).add(code);
                reply(exchange, 200, "{\"status\":200,\"org_tr_no\":\"" + trNo + "\"}");
            }
            case "/api/rt/v1/mb/authenticate/check" -> {
                Otp otp = trNo != null ? otps.get(trNo) : null;
                if (otp == null || !otp.code().equals(field(json, "otp")) || System.currentTimeMillis() - otp.sentAt() > 3 * 60 * 1000) {
                    failure(exchange, 400, "E400", "Wrong or expired OTP");
                    return;
                }
                otps.remove(trNo);
                reply(exchange, 200, "{\"status\":200}");
            }
            case "/api/ars/authenticate" -> {
                String depositor = depositors.get(field(json, "bank_code") + "/" + field(json, "account"));
                if (depositor == null || !depositor.equals(field(json, "depositor")) || trNo == null || field(json, "phone_no") == null) {
                    failure(exchange, 404, "E404", "No such account of the depositor");
                    return;
                }
                Call call = new Call();
                call.phone = field(json, "phone_no");
                call.authNo = field(json, "auth_no");
                call.number = callCounter.incrementAndGet();
                calls.put(trNo, call);
                reply(exchange, 200, "{\"status\":200,\"natv_tr_no\":\"ARS" + call.number + "\"}");
            }
            case "/api/ars/authenticate/check" -> {
                Call call = trNo != null ? calls.get(trNo) : null;
                if (call == null || call.answer == null || !call.answer.equals(call.authNo)) {
                    failure(exchange, 401, "E401", "The call was not answered with its number");
                    return;
                }
                reply(exchange, 200, "{\"status\":200}");
            }
            case "/api/inquireDepositor" -> {
                String depositor = depositors.get(field(json, "bank_code") + "/" + field(json, "account"));
                if (depositor == null) {
                    failure(exchange, 404, "E404", "No such account");
                    return;
                }
                reply(exchange, 200, "{\"status\":200,\"depositor\":\"" + depositor + "\"}");
            }
            default -> failure(exchange, 404, "E404", "No such path");
        }
    }

    static void failure(HttpExchange exchange, int status, String errorCode, String errorMessage) throws IOException {
        reply(exchange, status, String.format("{\"status\":%d,\"error_code\":\"%s\",\"error_message\":\"%s\"}", status, errorCode, errorMessage));
    }

    /** The string or scalar value of a top-level key of a flat JSON object, or null. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)").matcher(json);
        if (!m.find() || "null".equals(m.group(1))) return null;
        return m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(1);
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
