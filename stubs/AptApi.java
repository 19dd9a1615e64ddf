/*
 * Stand-in for the APT API (complex admin certification, occupant payers, their heads and members,
 * residence applications). It is not the real API: it answers from its seed data and keeps the
 * applications in memory.
 *
 * Run: java stubs/AptApi.java <port> [seed file]   (the code reaches it through APT_API_HOST)
 *   GET    /findCertification/{code}
 *   GET    /findOccupantPayers/{phone}
 *   GET    /getOccupantPayer/{occupantCode}/{payerCode}
 *   GET    /getOccupantPayer/{complex}/{building}/{unit}
 *   GET    /getOccupantPayerHead/{occupantCode}/{payerCode}
 *   GET    /getOccupantPayerMembers/{occupantCode}/{payerCode}
 *   GET    /findUserApplicationRequests/{phone}
 *   GET    /readUserApplication/{complex}/{building}/{unit}/{phone}
 *   POST   /createUserApplication   a new application has stat "R"
 *   DELETE /deleteUserApplication/{id}
 * Each answers 404 where nothing matches.
 * Seed: AptApi.txt beside this file (complex, payer, member and certification lines).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AptApi {
    record Complex(String code, String name, String address) {}
    record Payer(String complex, String building, String unit, String occupantCode, String payerCode, String moveIn, String moveOut) {}
    record Member(String occupantCode, String payerCode, String name, String phoneNumber, String contactNumber, boolean head) {}
    record Certification(String code, String userId, String userName, String phoneNumber, String loginYn, String complex, String adminType, String message) {}
    record Application(String id, String complexCode, String buildingNo, String unitNo, Boolean isHead, String name, String phoneNumber, String userId, String stat) {}

    static final Map<String, Complex> complexes = new ConcurrentHashMap<>();
    static final List<Payer> payers = new ArrayList<>();
    static final List<Member> members = new ArrayList<>();
    static final Map<String, Certification> certifications = new ConcurrentHashMap<>();
    static final Map<String, Application> applications = new ConcurrentHashMap<>();
    static final AtomicLong applicationCounter = new AtomicLong();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/AptApi.txt"))) {
            String[] f = Arrays.stream(line.split("\\|", -1)).map(v -> v.isEmpty() ? null : v).toArray(String[]::new);
            switch (f[0] == null ? "" : f[0]) {
                case "complex" -> complexes.put(f[1], new Complex(f[1], f[2], f[3]));
                case "payer" -> payers.add(new Payer(f[1], f[2], f[3], f[4], f[5], f[6], f[7]));
                case "member" -> members.add(new Member(f[1], f[2], f[3], f[4], f[5], "true".equals(f[6])));
                case "certification" -> certifications.put(f[1], new Certification(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8]));
                default -> { }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", AptApi::handle);
        server.start();
        System.out.println("APT API stand-in on port " + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String[] p = Arrays.stream(exchange.getRequestURI().getRawPath().substring(1).split("/"))
                .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toArray(String[]::new);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = switch (p[0] + "/" + p.length) {
            case "findCertification/2" -> {
                Certification c = certifications.get(p[1]);
                yield c == null ? null : object("userId", c.userId(), "userName", c.userName(), "phoneNumber", c.phoneNumber(),
                        "loginYn", c.loginYn(), "complex", c.complex(), "adminType", c.adminType(), "message", c.message());
            }
            case "findOccupantPayers/2" -> list(payers.stream().filter(y -> isMember(y, p[1])).map(AptApi::payer).toList());
            case "getOccupantPayer/3" -> payers.stream().filter(y -> y.occupantCode().equals(p[1]) && y.payerCode().equals(p[2]))
                    .map(AptApi::payer).findFirst().orElse(null);
            case "getOccupantPayer/4" -> payers.stream().filter(y -> y.complex().equals(p[1]) && y.building().equals(p[2]) && y.unit().equals(p[3]))
                    .map(AptApi::payer).findFirst().orElse(null);
            case "getOccupantPayerHead/3" -> membersOf(p[1], p[2]).stream().filter(Member::head).map(AptApi::member).findFirst().orElse(null);
            case "getOccupantPayerMembers/3" -> list(membersOf(p[1], p[2]).stream().map(AptApi::member).toList());
            case "findUserApplicationRequests/2" -> list(applications.values().stream().filter(a -> a.phoneNumber().equals(p[1]))
                    .map(AptApi::application).toList());
            case "readUserApplication/5" -> applications.values().stream().filter(a -> a.complexCode().equals(p[1])
                    && a.buildingNo().equals(p[2]) && a.unitNo().equals(p[3]) && a.phoneNumber().equals(p[4]))
                    .map(AptApi::application).findFirst().orElse(null);
            case "createUserApplication/1" -> {
                if (!"POST".equals(exchange.getRequestMethod()) || !complexes.containsKey(field(body, "complexCode"))) yield null;
                Application a = new Application(String.valueOf(applicationCounter.incrementAndGet()), field(body, "complexCode"),
                        field(body, "buildingNo"), field(body, "unitNo"), field(body, "isHead") == null ? null : Boolean.valueOf(field(body, "isHead")),
                        field(body, "name"), field(body, "phoneNumber"), field(body, "userId"), "R");
                applications.put(a.id(), a);
                yield application(a);
            }
            case "deleteUserApplication/2" -> {
                Application a = "DELETE".equals(exchange.getRequestMethod()) ? applications.remove(p[1]) : null;
                yield a == null ? null : application(a);
            }
            default -> null;
        };
        byte[] bytes = (answer != null ? answer : "{\"rstCode\":\"404\",\"rstMsg\":\"Not found\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer != null ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static List<Member> membersOf(String occupantCode, String payerCode) {
        return members.stream().filter(m -> m.occupantCode().equals(occupantCode) && m.payerCode().equals(payerCode)).toList();
    }

    static boolean isMember(Payer payer, String phone) {
        return membersOf(payer.occupantCode(), payer.payerCode()).stream().anyMatch(m ->
                phone.equals(digits(m.phoneNumber())) || phone.equals(digits(m.contactNumber())));
    }

    static String digits(String number) {
        return number == null ? null : number.replace("-", "");
    }

    static String payer(Payer y) {
        Complex c = complexes.get(y.complex());
        return object("complex", new Raw(object("code", c.code(), "name", c.name(), "address", c.address())),
                "buildingNo", y.building(), "unitNo", y.unit(), "moveInDate", y.moveIn(), "moveOutDate", y.moveOut(),
                "occupantCode", y.occupantCode(), "payerCode", y.payerCode());
    }

    static String member(Member m) {
        return object("name", m.name(), "phoneNumber", m.phoneNumber(), "contactNumber", m.contactNumber(), "isHead", new Raw(String.valueOf(m.head())));
    }

    static String application(Application a) {
        Complex c = complexes.get(a.complexCode());
        return object("rstCode", "0000", "complexCode", a.complexCode(), "complexName", c.name(), "complexAddress", c.address(),
                "buildingNo", new Raw(a.buildingNo()), "unitNo", new Raw(a.unitNo()), "isHead", new Raw(String.valueOf(a.isHead())),
                "name", a.name(), "phoneNumber", a.phoneNumber(), "stat", a.stat(), "id", a.id(), "userId", a.userId());
    }

    record Raw(String json) {}

    /** A JSON object of key and value pairs; a Raw value is written as it is. */
    static String object(Object... pairs) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            String value = v == null ? "null" : v instanceof Raw raw ? raw.json()
                    : "\"" + v.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            entries.add("\"" + pairs[i] + "\":" + value);
        }
        return "{" + String.join(",", entries) + "}";
    }

    static String list(List<String> items) {
        return items.isEmpty() ? null : items.stream().collect(Collectors.joining(",", "[", "]"));
    }

    /** The string or scalar value of a top-level key of a flat JSON object, or null. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)").matcher(json);
        if (!m.find() || "null".equals(m.group(1))) return null;
        return m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(1);
    }
}
