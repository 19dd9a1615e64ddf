/*
 * Smoke tests of the extension running in Keycloak. They check that each REST resource answers its
 * greeting and that POST /user/state finds a user by verified phone number. They also check that
 * the direct grant flow's bearer-token condition takes the user from a valid token and that its
 * form-parameter condition picks or skips a branch by the grant value.
 */
package security.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static security.it.Api.REALM;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * The jar loaded in Keycloak: its REST resources, the user state and the two conditions of the
 * direct grant flow.
 */
class ServerIT {

    @Test
    void restResourcesAnswerHello() {
        // The whole answer is compared, so the status and the exact greeting text must both match.
        assertEquals(new Api.Answer(200, "Hello Phone Number of Example"), Api.get(REALM + "/phone-number", null));
        // /user and /identification answer with the same greeting.
        assertEquals(new Api.Answer(200, "Hello Phone Identification of Example"), Api.get(REALM + "/user", null));
        assertEquals(new Api.Answer(200, "Hello Phone Identification of Example"), Api.get(REALM + "/identification", null));
        assertEquals(new Api.Answer(200, "Hello Residence of Example"), Api.get(REALM + "/residence", null));
    }

    @Test
    void userStateIsFoundByVerifiedPhoneNumber() {
        String phone = Api.newPhone();
        String accessToken = Api.accessToken(phone);

        Api.Answer state = Api.send("POST", REALM + "/user/state", accessToken, "{\"phoneNumber\":\"" + phone + "\"}");
        assertEquals(200, state.status());
        assertTrue(state.json().path("phoneNumberVerified").asBoolean());
        assertTrue(state.json().path("enabled").asBoolean());

        // A phone with no user answers 204, a body without phoneNumber 400, and a call without a
        // bearer token 401.
        assertEquals(204, Api.send("POST", REALM + "/user/state", accessToken, "{\"phoneNumber\":\"" + Api.newPhone() + "\"}").status());
        assertEquals(400, Api.send("POST", REALM + "/user/state", accessToken, "{}").status());
        assertEquals(401, Api.send("POST", REALM + "/user/state", null, "{\"phoneNumber\":\"" + phone + "\"}").status());
    }

    @Test
    void bearerTokenBranchSetsTheUserOfAValidToken() {
        String phone = Api.newPhone();
        String accessToken = Api.accessToken(phone);

        Api.Answer tokens = Api.token(accessToken, "grant", "user-attribute");
        assertEquals(200, tokens.status());
        // The new token has the same subject as the bearer token, so the branch took the user from
        // it.
        assertEquals(Api.claims(accessToken).path("sub"), Api.claims(tokens.json().path("access_token").asText()).path("sub"));

        // Replaces the token's last four characters so that it no longer verifies. No access_token
        // may come back.
        Api.Answer refused = Api.token(accessToken.substring(0, accessToken.length() - 4) + "AAAA", "grant", "user-attribute");
        assertNotEquals(200, refused.status());
        assertTrue(refused.json().path("access_token").isMissingNode());
    }

    @Test
    void formParameterConditionChoosesOrSkipsABranch() {
        // grant=phone-number-otp selects that branch, which then reports the missing code
        // parameter.
        JsonNode chosen = Api.token(null, "grant", "phone-number-otp", "phoneNumber", Api.newPhone()).json();
        assertEquals("invalid_request", chosen.path("error").asText());
        assertEquals("Missing parameter: code", chosen.path("error_description").asText());

        // An unknown grant value selects no branch. The call gives no tokens and not the
        // missing-parameter error either.
        JsonNode skipped = Api.token(null, "grant", "no-such-branch", "phoneNumber", Api.newPhone()).json();
        assertTrue(skipped.path("access_token").isMissingNode());
        assertNotEquals("invalid_request", skipped.path("error").asText());
    }
}
