/*
 * Checks the userGrantFailure object that a failed phone-number-otp token call carries beside its
 * error, with numFailures and maxFailures. Each test takes a fresh phone, signs it in, has an OTP
 * sent by SMS and derives a wrong code from the delivered one. The first test watches the count
 * rise by one per wrong try. The second spends three wrong tries and expects even the correct code
 * to be refused with 403.
 */
package security.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static security.it.Api.REALM;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * The grant failure answer of the direct grant steps, with the user's failure counts.
 */
class GrantFailureIT {

    @Test
    void wrongOtpAnswersTheRisingFailureCount() {
        String phone = Api.newPhone();
        Api.signIn(phone);
        Api.send("POST", REALM + "/phone-number/otp-sms", null, "{\"phoneNumber\":\"" + phone + "\"}");
        String wrong = Api.wrongCode(Api.deliveredCode(phone));

        Api.Answer first = Api.token(null, "grant", "phone-number-otp", "phoneNumber", phone, "code", wrong);
        assertEquals(401, first.status());
        assertEquals("invalid_user_credentials", first.json().path("error").asText());
        JsonNode failure = first.json().path("userGrantFailure");
        assertEquals(3, failure.path("maxFailures").asInt());

        JsonNode next = Api.token(null, "grant", "phone-number-otp", "phoneNumber", phone, "code", wrong).json().path("userGrantFailure");
        // The second count is compared with the count the first answer reported, not with a fixed
        // number, so the check does not depend on where counting starts.
        assertEquals(failure.path("numFailures").asInt() + 1, next.path("numFailures").asInt());
    }

    @Test
    void lockedUserIsAnsweredForbiddenWithTheCounts() {
        String phone = Api.newPhone();
        Api.signIn(phone);
        Api.send("POST", REALM + "/phone-number/otp-sms", null, "{\"phoneNumber\":\"" + phone + "\"}");
        String code = Api.deliveredCode(phone);
        String wrong = Api.wrongCode(code);
        // Three wrong tries match the maxFailures of 3 that the other test reads.
        for (int i = 0; i < 3; i++) {
            Api.token(null, "grant", "phone-number-otp", "phoneNumber", phone, "code", wrong);
        }

        // The delivered, correct code is used here, yet the answer is expected to be 403 once the
        // limit is reached.
        Api.Answer locked = Api.token(null, "grant", "phone-number-otp", "phoneNumber", phone, "code", code);
        assertEquals(403, locked.status());
        JsonNode failure = locked.json().path("userGrantFailure");
        // The check uses >= rather than ==, so it still passes if the count runs past the limit.
        assertTrue(failure.path("numFailures").asInt() >= failure.path("maxFailures").asInt());
    }
}
