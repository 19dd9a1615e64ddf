/*
 * Checks the phone-number resource and the phone-number-otp grant branch from start to finish. It
 * covers sending OTPs by SMS, validating them with PUT, choosing push or SMS delivery, and sending
 * messages that use template placeholders and ticketed token codes. Codes are read back from what
 * was delivered to a phone or user id, and wrong codes are derived from them. A user is expected
 * only after a successful token call, which marks the phone verified and stores a phone-number
 * credential that mentions the phone.
 */
package security.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static security.it.Api.REALM;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/**
 * The token code service through the phone-number resource and the phone-number-otp branch.
 */
class PhoneNumberOtpIT {

    @Test
    void otpSmsThenTokenCallRegistersTheVerifiedUser() {
        String phone = Api.newPhone();
        Api.Answer sent = Api.send("POST", REALM + "/phone-number/otp-sms", null, "{\"phoneNumber\":\"" + phone + "\"}");
        assertEquals(200, sent.status());
        // The OTP answer gives 180 in expiresIn. The ticketed message in another test expects a
        // much longer lifetime.
        assertEquals(180, sent.json().path("expiresIn").asInt());
        assertEquals("SMS", Api.lastDelivered(phone).path("mediaType").asText());
        // A wrong code is refused with 401 and must not create the user.
        assertEquals(401, Api.token(null, "grant", "phone-number-otp", "phoneNumber", phone, "code", Api.wrongCode(Api.deliveredCode(phone))).status());
        assertEquals(0, Api.users(phone).size());

        Api.Answer tokens = Api.token(null, "grant", "phone-number-otp", "phoneNumber", phone, "code", Api.deliveredCode(phone));
        assertEquals(200, tokens.status());
        // A refresh_token in the answer shows that a full token set was issued, not just an access
        // token.
        assertTrue(tokens.json().hasNonNull("refresh_token"));

        JsonNode user = Api.user(phone);
        assertEquals("true", user.path("attributes").path("phoneNumberVerified").path(0).asText());
        assertEquals(phone, user.path("attributes").path("phoneNumber").path(0).asText());
        JsonNode credentials = Api.credentials(user.path("id").asText());
        // At least one credential must be of type phone-number and have the phone inside its
        // credentialData.
        assertTrue(StreamSupport.stream(credentials.spliterator(), false)
                .anyMatch(c -> c.path("type").asText().equals("phone-number") && c.path("credentialData").asText().contains(phone)));
    }

    @Test
    void putOtpValidatesTheNewestCodeOnce() {
        String phone = Api.newPhone();
        Api.send("POST", REALM + "/phone-number/otp-sms", null, "{\"phoneNumber\":\"" + phone + "\"}");
        // The first delivered code is kept as "wrong" because the second send is expected to
        // replace it, so only the newest code validates.
        String wrong = Api.deliveredCode(phone);
        Api.send("POST", REALM + "/phone-number/otp-sms", null, "{\"phoneNumber\":\"" + phone + "\"}");
        String code = Api.deliveredCode(phone);

        Api.Answer refused = Api.send("PUT", REALM + "/phone-number/otp", null, "{\"phoneNumber\":\"" + phone + "\",\"code\":\"" + wrong + "\"}");
        assertFalse(refused.json().path("validated").asBoolean());
        Api.Answer validated = Api.send("PUT", REALM + "/phone-number/otp", null, "{\"phoneNumber\":\"" + phone + "\",\"code\":\"" + code + "\"}");
        assertTrue(validated.json().path("validated").asBoolean());
        // A spent code may be refused by an error status or by validated=false, so the check
        // accepts anything except a 200 with true.
        Api.Answer spent = Api.send("PUT", REALM + "/phone-number/otp", null, "{\"phoneNumber\":\"" + phone + "\",\"code\":\"" + code + "\"}");
        assertFalse(spent.status() == 200 && spent.json().path("validated").asBoolean());
        // The replaced first code must not become valid after the newest one is spent.
        Api.Answer replaced = Api.send("PUT", REALM + "/phone-number/otp", null, "{\"phoneNumber\":\"" + phone + "\",\"code\":\"" + wrong + "\"}");
        assertFalse(replaced.status() == 200 && replaced.json().path("validated").asBoolean());
    }

    @Test
    void refusedDeliveryAnswersTheFailure() {
        // A number that is too short is refused at sending with 400, and validating a code for it
        // answers 404.
        Api.Answer refused = Api.send("POST", REALM + "/phone-number/otp-sms", null, "{\"phoneNumber\":\"12345\"}");
        assertEquals(400, refused.status());
        assertEquals(404, Api.send("PUT", REALM + "/phone-number/otp", null, "{\"phoneNumber\":\"12345\",\"code\":\"000000\"}").status());
    }

    @Test
    void postOtpPushesToAUserWithADeviceAndTextsOtherwise() {
        String withDevice = Api.newPhone();
        Api.signIn(withDevice);
        String userId = Api.user(withDevice).path("id").asText();
        // Registers a device for the user's id at the relay, after which POST /otp is expected to
        // push rather than text.
        Api.send("POST", Api.RELAY + "/devices/" + userId, null, null);

        Api.Answer pushed = Api.send("POST", REALM + "/phone-number/otp", null, "{\"phoneNumber\":\"" + withDevice + "\"}");
        // The resource answers with a lowercase media type, while the delivery record uses
        // uppercase.
        assertEquals("push_notification", pushed.json().path("mediaType").asText());
        // The push is recorded under the user id, while the SMS in the next part is read under the
        // phone number.
        assertEquals("PUSH_NOTIFICATION", Api.lastDelivered(userId).path("mediaType").asText());

        String withoutDevice = Api.newPhone();
        Api.signIn(withoutDevice);
        Api.Answer texted = Api.send("POST", REALM + "/phone-number/otp", null, "{\"phoneNumber\":\"" + withoutDevice + "\"}");
        assertEquals("sms", texted.json().path("mediaType").asText());
        String code = Api.deliveredCode(withoutDevice);
        // A code sent by POST /otp is accepted by the same phone-number-otp branch as one sent by
        // /otp-sms.
        assertEquals(200, Api.token(null, "grant", "phone-number-otp", "phoneNumber", withoutDevice, "code", code).status());
    }

    @Test
    void messagesGoToTheReceiverAndCarryATicketCode() {
        String phone = Api.newPhone();
        String accessToken = Api.accessToken(phone);
        String userId = Api.user(phone).path("id").asText();

        // $to.phoneNumber in the body is expected to be replaced by the receiver's phone, as the
        // delivered body check below shows.
        String plain = "{\"claims\":[{\"principal\":\"p1\",\"to\":{\"userId\":\"" + userId + "\"},\"title\":\"Notice\","
                + "\"body\":\"Hello $to.phoneNumber\",\"mediaTypes\":[\"SMS\"]}]}";
        // Sending messages needs a bearer token. Without one the call answers 401.
        assertEquals(401, Api.send("POST", REALM + "/phone-number/message", null, plain).status());
        JsonNode plainResult = Api.send("POST", REALM + "/phone-number/message", accessToken, plain).json();
        assertEquals(1, plainResult.path("successCount").asInt());
        assertEquals("Hello " + phone, Api.lastDelivered(phone).path("body").asText());
        String stranger = Api.newPhone();
        // Adds a stranger's phoneNumber beside the userId in "to". The message still reaches the
        // user's phone and the stranger receives nothing, so the user id decides the receiver.
        Api.send("POST", REALM + "/phone-number/message", accessToken, plain.replace("{\"userId\"", "{\"phoneNumber\":\"" + stranger + "\",\"userId\""));
        assertEquals("Hello " + phone, Api.lastDelivered(phone).path("body").asText());
        assertEquals(0, Api.get(Api.RELAY + "/messages/" + stranger, null).json().size());

        // The OTP in this ticketed message only works when the token call also gives its ticket.
        String ticketed = "{\"claims\":[{\"principal\":\"p2\",\"ticket\":\"t-42\",\"to\":{\"phoneNumber\":\"" + phone + "\"},"
                + "\"body\":\"Code $tokenCode\",\"targetType\":\"SMS\",\"tokenCodeType\":\"OTP\"}]}";
        JsonNode ticketedResult = Api.send("POST", REALM + "/phone-number/message", accessToken, ticketed).json();
        assertTrue(ticketedResult.path("results").path(0).path("sent").asBoolean());
        // Expects 43200 (12 * 60 * 60), far longer than the 180 of a plain OTP.
        assertEquals(12 * 60 * 60, ticketedResult.path("results").path(0).path("expiresIn").asInt());
        String code = Api.deliveredCode(phone);

        // Without ticket=t-42 the ticketed code is refused with 401. With the ticket, the same
        // code yields tokens.
        assertEquals(401, Api.token(null, "grant", "phone-number-otp", "phoneNumber", phone, "code", code).status());
        assertEquals(200, Api.token(null, "grant", "phone-number-otp", "phoneNumber", phone, "code", code, "ticket", "t-42").status());

        // Addressed by user id alone. The phoneNumber claim of the resulting token shows that the
        // code was tied to the user's phone.
        String byUserId = "{\"claims\":[{\"principal\":\"p3\",\"to\":{\"userId\":\"" + userId + "\"},"
                + "\"body\":\"Code $tokenCode\",\"targetType\":\"SMS\",\"tokenCodeType\":\"OTP\"}]}";
        Api.send("POST", REALM + "/phone-number/message", accessToken, byUserId);
        Api.Answer tokens = Api.token(null, "grant", "phone-number-otp", "phoneNumber", phone, "code", Api.deliveredCode(phone));
        assertEquals(phone, Api.claims(tokens.json().path("access_token").asText()).path("phoneNumber").asText());
    }
}
