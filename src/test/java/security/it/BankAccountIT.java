package security.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static security.it.Api.REALM;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/**
 * Bank account holder name and ARS call through the firm banking stand-in.
 */
class BankAccountIT {

    /**
     * Request body with a fixed bank code and account number; %s takes the holder name.
     */
    static final String ACCOUNT = "{\"bankCode\":\"088\",\"bankAccountCode\":\"55566677788\",\"holderName\":\"%s\"}";

    @Test
    void holderNameIsVerifiedByTheDepositor() {
        String accessToken = Api.accessToken(Api.newPhone());

        // Same account with two names: "Lee Jiwon" must verify and "Kim Minsu" must not.
        Api.Answer verified = Api.send("POST", REALM + "/bank-account/holder-name", accessToken, String.format(ACCOUNT, "Lee Jiwon"));
        assertTrue(verified.json().path("verified").asBoolean(), verified.body());
        Api.Answer other = Api.send("POST", REALM + "/bank-account/holder-name", accessToken, String.format(ACCOUNT, "Kim Minsu"));
        assertFalse(other.json().path("verified").asBoolean(), other.body());
    }

    @Test
    void answeredArsCallIsValidatedAndStoredByTheBankAccountBranch() throws IOException {
        String phone = "01020000002";
        // A fixed phone identified through IdentificationIT as Lee Jiwon with 9502152, the same
        // name as the account holder.
        String accessToken = IdentificationIT.identify(phone, "KT", "Lee Jiwon", "9502152").json().path("access_token").asText();
        // The ARS answer sends the first six of the identification digits, 950215.
        String answer = "{\"phone_no\":\"" + phone + "\",\"digits\":\"950215\"}";

        Api.Answer called = Api.send("POST", REALM + "/bank-account/ars-call", accessToken, String.format(ACCOUNT, "Lee Jiwon"));
        assertEquals(200, called.status(), called.body());
        assertEquals(401, Api.send("PUT", REALM + "/bank-account/ars-call", accessToken, "{}").status());
        Api.send("POST", Api.FIRM_BANKING + "/ars/answer", null, answer);
        assertTrue(Api.send("PUT", REALM + "/bank-account/ars-call", accessToken, "{}").json().path("validated").asBoolean());

        // A second call is started and answered before the bank-account grant is asked for.
        Api.send("POST", REALM + "/bank-account/ars-call", accessToken, String.format(ACCOUNT, "Lee Jiwon"));
        Api.send("POST", Api.FIRM_BANKING + "/ars/answer", null, answer);
        Api.Answer tokens = Api.token(accessToken, "grant", "bank-account");
        assertEquals(200, tokens.status(), tokens.body());
        JsonNode credentials = Api.credentials(Api.user(phone).path("id").asText());
        // The stored credential's consent id starts with "ARS".
        assertTrue(StreamSupport.stream(credentials.spliterator(), false).anyMatch(c -> c.path("type").asText().equals("bank-account")
                && c.path("credentialData").asText().contains("\"materialConsentId\":\"ARS")), credentials.toString());
        // The account number must not appear anywhere in the server log.
        assertFalse(Api.serverLog().contains("55566677788"), "The account number is in the server log");
    }
}
