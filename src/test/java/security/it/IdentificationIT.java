/*
 * Drives the identification endpoints and the identification and user-credential grant branches. A
 * subscriber's details go to POST /identification/otp-sms, and sentOtp reads back the newest OTP
 * that the firm banking service recorded for the phone. identify then puts that OTP, together with
 * any extra form pairs, into a token call. The tests check the stored user, its credentials and
 * consents through admin calls, the refusals of bad input, and how the user-credential branch's
 * credential_required option decides whether a user without the credential gets tokens.
 */
package security.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static security.it.Api.REALM;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/**
 * Phone identification through the firm banking stand-in, and the user-credential branch.
 */
class IdentificationIT {

    /**
     * String.format puts the values in without escaping, so none of them may hold a quote or a
     * backslash.
     */
    static String otpSms(String phone, String carrier, String name, String identifyNo) {
        return String.format("{\"phoneNumber\":\"%s\",\"mobileNetworkOperator\":\"%s\",\"subscriberName\":\"%s\",\"nationalIdentificationNumber\":\"%s\"}",
                phone, carrier, name, identifyNo);
    }

    /** The last identification OTP that the firm banking stand-in sent to the phone. */
    static String sentOtp(String phone) {
        JsonNode codes = Api.get(Api.FIRM_BANKING + "/sms/" + phone, null).json();
        // The answer is a JSON array of codes and its last element is the newest one. An empty
        // array makes get return null, and asText then throws a NullPointerException.
        return codes.get(codes.size() - 1).asText();
    }

    /** Identifies a seeded subscriber by the identification branch and returns the token answer. */
    static Api.Answer identify(String phone, String carrier, String name, String identifyNo, String... pairs) {
        Api.Answer sent = Api.send("POST", REALM + "/identification/otp-sms", null, otpSms(phone, carrier, name, identifyNo));
        // The answer body is the failure message, and the test stops here before any token call if
        // the OTP was not sent.
        assertEquals(200, sent.status(), sent.body());
        // The six fixed strings (three form pairs) come first and the caller's pairs follow. For
        // example, "consent","true" gives an eight-element array.
        String[] all = new String[pairs.length + 6];
        System.arraycopy(new String[] {"grant", "identification", "phoneNumber", phone, "code", sentOtp(phone)}, 0, all, 0, 6);
        System.arraycopy(pairs, 0, all, 6, pairs.length);
        return Api.token(null, all);
    }

    static boolean hasCredential(String userId, String type) {
        // True if any credential of the user has exactly the given type string.
        return StreamSupport.stream(Api.credentials(userId).spliterator(), false).anyMatch(c -> c.path("type").asText().equals(type));
    }

    @Test
    void identificationBranchRegistersTheSubscriber() throws IOException {
        Api.send("POST", REALM + "/identification/otp-sms", null, otpSms("01020000001", "SKT", "Kim Minsu", "9001011"));
        // A code derived from the sent one must be refused with 401 and must leave no user for the
        // phone, so the user appears only after a successful identification.
        Api.Answer wrong = Api.token(null, "grant", "identification", "phoneNumber", "01020000001", "code", Api.wrongCode(sentOtp("01020000001")));
        assertEquals(401, wrong.status(), wrong.body());
        assertEquals(0, Api.users("01020000001").size());

        // The consent pair is passed on to the branch, and the consent check below expects it to
        // grant the marketing scope to the app client.
        Api.Answer tokens = identify("01020000001", "SKT", "Kim Minsu", "9001011", "consent", "true");
        assertEquals(200, tokens.status(), tokens.body());

        JsonNode user = Api.user("01020000001");
        assertEquals("Kim Minsu", user.path("firstName").asText());
        // User attributes come back as arrays of strings, so the value is read with path(0) and
        // compared with the string "true".
        assertEquals("true", user.path("attributes").path("phoneNumberVerified").path(0).asText());
        assertEquals("true", user.path("attributes").path("registered").path(0).asText());
        assertTrue(hasCredential(user.path("id").asText(), "phone-identification"));
        JsonNode consents = Api.admin("GET", "/users/" + user.path("id").asText() + "/consents", null).json();
        assertEquals("app", consents.path(0).path("clientId").asText());
        assertEquals("marketing", consents.path(0).path("grantedClientScopes").path(0).asText());
        // The national identification number sent in the request must not appear anywhere in the
        // server log.
        assertFalse(Api.serverLog().contains("9001011"), "The national identification number is in the server log");
    }

    @Test
    void otpSmsRefusesMinorsAndShortNationalNumbers() {
        // The first national number is expected to be refused as a minor with 403, and the
        // five-character one as bad input with 400.
        Api.Answer minor = Api.send("POST", REALM + "/identification/otp-sms", null, otpSms("01020000009", "SKT", "Young One", "1501013"));
        assertEquals(403, minor.status());
        Api.Answer shortNumber = Api.send("POST", REALM + "/identification/otp-sms", null, otpSms("01020000009", "SKT", "Young One", "90010"));
        assertEquals(400, shortNumber.status());
    }

    @Test
    void putOtpSmsChecksTheCodeWithTheFirmBanking() {
        Api.send("POST", REALM + "/identification/otp-sms", null, otpSms("01020000003", "LGU", "Park Young", "1201013"));
        String code = sentOtp("01020000003");
        String wrong = Api.wrongCode(code);

        String body = "{\"phoneNumber\":\"01020000003\",\"code\":\"%s\"}";
        // The derived wrong code is checked first and must give validated false. The sent code
        // must then give validated true.
        assertFalse(Api.send("PUT", REALM + "/identification/otp-sms", null, String.format(body, wrong)).json().path("validated").asBoolean());
        assertTrue(Api.send("PUT", REALM + "/identification/otp-sms", null, String.format(body, code)).json().path("validated").asBoolean());
    }

    @Test
    void userCredentialBranchNeedsTheCredentialAndPutsItsDataInTheSession() {
        String accessToken = identify("01020000004", "SKT", "Choi Hana", "8803032").json().path("access_token").asText();

        // The access token from identify is sent as the bearer. The branch is expected to find the
        // phone-identification credential and copy its data into the phone_identification claim of
        // the new token.
        Api.Answer tokens = Api.token(accessToken, "grant", "user-credential");
        assertEquals(200, tokens.status(), tokens.body());
        String note = Api.claims(tokens.json().path("access_token").asText()).path("phone_identification").asText();
        assertTrue(note.contains("\"subscriberName\":\"Choi Hana\""), note);

        // A fresh phone's user has no identification credential, so the branch refuses it with 401
        // and the description "No user credential".
        Api.Answer refused = Api.token(Api.accessToken(Api.newPhone()), "grant", "user-credential");
        assertEquals(401, refused.status());
        assertEquals("No user credential", refused.json().path("error_description").asText());

        // Finds the user-credential execution of the "grant user-credential" flow to read the id
        // of its configuration. orElseThrow fails the test if the flow has no such execution.
        JsonNode execution = StreamSupport.stream(Api.admin("GET", "/authentication/flows/grant%20user-credential/executions", null).json().spliterator(), false)
                .filter(e -> e.path("providerId").asText().equals("user-credential")).findFirst().orElseThrow();
        String configPath = "/authentication/config/" + execution.path("authenticationConfig").asText();
        ObjectNode config = (ObjectNode) Api.admin("GET", configPath, null).json();
        ((ObjectNode) config.path("config")).put("credential_required", "false");
        Api.admin("PUT", configPath, config);
        // The finally block sets the option back to true even when the assertion fails, so later
        // tests still see the credential required.
        try {
            assertEquals(200, Api.token(Api.accessToken(Api.newPhone()), "grant", "user-credential").status());
        } finally {
            ((ObjectNode) config.path("config")).put("credential_required", "true");
            Api.admin("PUT", configPath, config);
        }
    }
}
