/*
 * Tests the residence resource and the residence-otp and residence-direct grant branches against
 * the APT data for complex 480. The member phone used here belongs to UNIT, OTHER_UNIT is left
 * free for applications, and OTP_SMS names the same unit as UNIT together with its occupant and
 * payer codes. Codes sent for a unit go to the household head's phone, HEAD_PHONE. The tests
 * therefore read codes there, while the token calls carry the caller's own access token.
 */
package security.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static security.it.Api.REALM;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/**
 * Residence calls through the APT stand-in: complexes, applications, the head's OTP and the two
 * residence branches.
 */
class ResidenceIT {

    static final String UNIT = "{\"complexCode\":\"480\",\"buildingNo\":\"101\",\"unitNo\":\"301\"}";
    static final String OTHER_UNIT = "{\"complexCode\":\"480\",\"buildingNo\":\"102\",\"unitNo\":\"1201\"}";
    /**
     * Same building and unit as UNIT, plus the occupant and payer codes that the OTP request
     * needs.
     */
    static final String OTP_SMS = "{\"complexCode\":\"480\",\"buildingNo\":\"101\",\"unitNo\":\"301\","
            + "\"occupantCode\":\"202100000737\",\"payerCode\":\"80480010103012\"}";
    static final String HEAD_PHONE = "01030000001";

    @Test
    void complexesListsTheMembershipsAndApplications() throws Exception {
        String member = Api.accessToken("01030000002");
        JsonNode complexes = Api.get(REALM + "/residence/complexes", member).json();
        // Repeats the call through the raw HTTP client with an explicit Accept: application/json,
        // and expects that request to be answered 200 as well.
        HttpRequest acceptingJson = HttpRequest.newBuilder(URI.create(REALM + "/residence/complexes"))
                .header("Authorization", "Bearer " + member).header("Accept", "application/json").build();
        assertEquals(200, Api.HTTP.send(acceptingJson, HttpResponse.BodyHandlers.ofString()).statusCode());
        assertEquals("480", complexes.path(0).path("code").asText());
        assertEquals("101", complexes.path(0).path("buildingNo").asText());
        assertTrue(complexes.path(0).path("approved").asBoolean());

        String stranger = Api.accessToken(Api.newPhone());
        // A stranger can apply for OTHER_UNIT once. A second application for the same unit answers
        // 403.
        assertEquals(200, Api.send("POST", REALM + "/residence/complexes", stranger, OTHER_UNIT).status());
        assertEquals(403, Api.send("POST", REALM + "/residence/complexes", stranger, OTHER_UNIT).status());
        JsonNode applied = Api.get(REALM + "/residence/complexes", stranger).json();
        assertEquals("1201", applied.path(0).path("unitNo").asText());
        // The new application is listed with its unit but is not approved.
        assertFalse(applied.path(0).path("approved").asBoolean());

        // After this PUT the stranger's list answers 204, so the application no longer appears.
        assertEquals(200, Api.send("PUT", REALM + "/residence/complexes", stranger, OTHER_UNIT).status());
        assertEquals(204, Api.get(REALM + "/residence/complexes", stranger).status());
        // A phone that already belongs to UNIT cannot apply for it (403).
        assertEquals(403, Api.send("POST", REALM + "/residence/complexes", member, UNIT).status());
    }

    @Test
    void headReceivesTheOtpThatStoresTheResidenceCredential() {
        String phone = Api.newPhone();
        String accessToken = Api.accessToken(phone);

        JsonNode receiver = Api.send("POST", REALM + "/residence/otp-sms/receiver", accessToken, UNIT).json();
        assertEquals("Han Seojun", receiver.path("name").asText());
        // The head's phone number comes back masked, with only its first and last digits visible.
        assertEquals("010****0001", receiver.path("phoneNumber").asText());

        Api.Answer sent = Api.send("POST", REALM + "/residence/otp-sms", accessToken, OTP_SMS);
        assertEquals(200, sent.status(), sent.body());
        // The code is read from the head's phone but sent with the caller's access token. Success
        // must store a residence credential on the caller.
        Api.Answer tokens = Api.token(accessToken, "grant", "residence-otp", "code", Api.deliveredCode(HEAD_PHONE));
        assertEquals(200, tokens.status(), tokens.body());

        JsonNode credentials = Api.credentials(Api.user(phone).path("id").asText());
        assertTrue(StreamSupport.stream(credentials.spliterator(), false).anyMatch(c -> c.path("type").asText().equals("residence")
                && c.path("credentialData").asText().contains("\"occupantCode\":\"202100000737\"")), credentials.toString());
    }

    @Test
    void putOtpSmsChecksTheHeadsCode() {
        String accessToken = Api.accessToken(Api.newPhone());
        Api.send("POST", REALM + "/residence/otp-sms", accessToken, OTP_SMS);
        String code = Api.deliveredCode(HEAD_PHONE);
        String wrong = Api.wrongCode(code);

        // The PUT body holds only the code and no unit. The wrong code must give validated=false
        // and the delivered one validated=true.
        assertFalse(Api.send("PUT", REALM + "/residence/otp-sms", accessToken, "{\"code\":\"" + wrong + "\"}").json().path("validated").asBoolean());
        assertTrue(Api.send("PUT", REALM + "/residence/otp-sms", accessToken, "{\"code\":\"" + code + "\"}").json().path("validated").asBoolean());
    }

    @Test
    void residenceDirectBranchAdmitsMembersOnly() {
        // The direct branch gets the unit from the form fields and needs no OTP.
        String[] unit = {"grant", "residence-direct", "complexCode", "480", "buildingNo", "101", "unitNo", "301"};
        Api.Answer member = Api.token(Api.accessToken("01030000002"), unit);
        assertEquals(200, member.status(), member.body());

        Api.Answer stranger = Api.token(Api.accessToken(Api.newPhone()), unit);
        assertEquals(401, stranger.status());
        // A phone that does not belong to the unit is refused with 401 and
        // invalid_user_credentials.
        assertEquals("invalid_user_credentials", stranger.json().path("error").asText());
    }
}
