package security.it;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calls the running Keycloak (realm "example") and the stand-ins as start.sh --detach starts them.
 */
public final class Api {
    public static final String KEYCLOAK = "http://127.0.0.1:8080";
    public static final String REALM = KEYCLOAK + "/realms/example";
    public static final String RELAY = "http://127.0.0.1:18081";
    public static final String FIRM_BANKING = "http://127.0.0.1:18082";

    static final ObjectMapper JSON = new ObjectMapper();
    static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Counter for newPhone; unique only within one JVM run, and it starts above 1000.
     */
    private static final AtomicInteger PHONES = new AtomicInteger(1000);

    /**
     * Status and raw body of a response. json() parses on demand and fails the test, showing the
     * body, when the body is not JSON.
     */
    public record Answer(int status, String body) {
        public JsonNode json() {
            try {
                return JSON.readTree(body);
            } catch (IOException e) {
                throw new AssertionError("Not JSON: " + body, e);
            }
        }
    }

    /** A phone number that no other test uses. */
    public static String newPhone() {
        // Example: the first call gives 1001, formatted as "01090001001".
        return String.format("0109%07d", PHONES.incrementAndGet());
    }

    public static Answer send(String method, String url, String bearer, Object body) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
            if (bearer != null) {
                request.header("Authorization", "Bearer " + bearer);
            }
            // A String body is sent as is, so callers can pass raw JSON; anything else is
            // serialized by Jackson. Without a body no Content-Type is set.
            if (body == null) {
                request.method(method, HttpRequest.BodyPublishers.noBody());
            } else {
                request.header("Content-Type", "application/json")
                        .method(method, HttpRequest.BodyPublishers.ofString(body instanceof String s ? s : JSON.writeValueAsString(body)));
            }
            HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Answer(response.statusCode(), response.body());
        } catch (IOException | InterruptedException e) {
            // IO or interrupt failures become an AssertionError naming the method and url, so
            // callers need no checked exceptions.
            throw new AssertionError(method + " " + url, e);
        }
    }

    public static Answer get(String url, String bearer) {
        return send("GET", url, bearer, null);
    }

    /** A form post; pairs are name, value, name, value... */
    public static Answer form(String url, String bearer, String... pairs) {
        StringBuilder form = new StringBuilder();
        // Only values are URL-encoded; names are taken as is. An odd number of arguments throws on
        // pairs[i + 1]. Example: ("a", "x y", "b", "1") gives "a=x+y&b=1".
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString()));
            if (bearer != null) {
                request.header("Authorization", "Bearer " + bearer);
            }
            HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Answer(response.statusCode(), response.body());
        } catch (IOException | InterruptedException e) {
            throw new AssertionError("POST " + url, e);
        }
    }

    /** The token call of client "app" (direct grant); pairs are extra form parameters such as grant. */
    public static Answer token(String bearer, String... pairs) {
        // The fixed client_id and grant_type come first, then the caller's pairs in their given
        // order.
        String[] all = new String[pairs.length + 4];
        all[0] = "client_id";
        all[1] = "app";
        all[2] = "grant_type";
        all[3] = "password";
        System.arraycopy(pairs, 0, all, 4, pairs.length);
        return form(REALM + "/protocol/openid-connect/token", bearer, all);
    }

    /** The last 6-digit code that the message relay delivered to the address. */
    public static String deliveredCode(String address) {
        // The lookarounds reject six digits inside a longer run: in "01012345678 code 123456" only
        // "123456" matches. Only the last delivered message is searched.
        Matcher matcher = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)").matcher(lastDelivered(address).path("body").asText());
        if (!matcher.find()) {
            throw new AssertionError("No code delivered to " + address);
        }
        return matcher.group();
    }

    /** A 6-digit code other than the given one. */
    public static String wrongCode(String code) {
        // Any value other than "000000" yields "000000", so the result always differs from the
        // input.
        return code.equals("000000") ? "111111" : "000000";
    }

    public static JsonNode lastDelivered(String address) {
        JsonNode delivered = get(RELAY + "/messages/" + address, null).json();
        if (delivered.size() == 0) {
            throw new AssertionError("Nothing delivered to " + address);
        }
        return delivered.get(delivered.size() - 1);
    }

    /** Signs a phone number in by the phone number OTP branch and returns the token answer. */
    public static JsonNode signIn(String phone) {
        // The JSON body is built by string concatenation, so phone must not contain quotes.
        Answer sent = send("POST", REALM + "/phone-number/otp-sms", null, "{\"phoneNumber\":\"" + phone + "\"}");
        if (sent.status() != 200) {
            throw new AssertionError("otp-sms: " + sent);
        }
        // The code is read from the relay only after otp-sms answered 200.
        Answer tokens = token(null, "grant", "phone-number-otp", "phoneNumber", phone, "code", deliveredCode(phone));
        if (tokens.status() != 200) {
            throw new AssertionError("phone-number-otp: " + tokens);
        }
        return tokens.json();
    }

    public static String accessToken(String phone) {
        return signIn(phone).path("access_token").asText();
    }

    /** The claims of a JWT. */
    public static JsonNode claims(String jwt) {
        try {
            // Decodes the payload, the second dot-separated part, with the URL-safe Base64
            // decoder; the signature is not checked.
            return JSON.readTree(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** What Keycloak has logged so far, as start.sh --detach writes it. */
    public static String serverLog() throws IOException {
        // ISO-8859-1 maps every byte to a char, so reading never fails on bytes that are not valid
        // UTF-8.
        return new String(Files.readAllBytes(Path.of("target/run/keycloak.log")), StandardCharsets.ISO_8859_1);
    }

    /** Calls the admin REST API of realm "example" as the admin user. */
    public static Answer admin(String method, String path, Object body) {
        // Gets a fresh admin-cli token from the master realm on each call.
        String adminToken = form(KEYCLOAK + "/realms/master/protocol/openid-connect/token", null,
                "client_id", "admin-cli", "grant_type", "password", "username", "admin", "password", "admin")
                .json().path("access_token").asText();
        return send(method, KEYCLOAK + "/admin/realms/example" + path, adminToken, body);
    }

    /** The admin representations of the users with exactly this username. */
    public static JsonNode users(String username) {
        // The username goes into the query unencoded.
        return admin("GET", "/users?exact=true&username=" + username, null).json();
    }

    /** The admin representation of the user with this username. */
    public static JsonNode user(String username) {
        JsonNode users = users(username);
        // Zero matches and several matches both fail.
        if (users.size() != 1) {
            throw new AssertionError("No single user " + username + ": " + users);
        }
        return users.get(0);
    }

    public static JsonNode credentials(String userId) {
        return admin("GET", "/users/" + userId + "/credentials", null).json();
    }

    private Api() {
    }
}
