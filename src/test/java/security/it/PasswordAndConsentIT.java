/*
 * Exercises the password-register, phone-number-password, deregister, user-attribute, consent and
 * consent-required grant branches for users made by the phone number OTP login. setPassword
 * registers a password with a user's access token, and passwordLogin logs in by phone number and
 * password. The tests combine the two to check login, password replacement and deregistration.
 * Results are read from the token answers and from the users and consents that the admin calls
 * return.
 */
package security.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * The password, attribute, consent and deregistration branches, for a user made by the phone
 * number OTP login.
 */
class PasswordAndConsentIT {

    static void setPassword(String accessToken, String password) {
        // The helper asserts success itself, so a test fails at the registration that went wrong
        // rather than at a later login.
        assertEquals(200, Api.token(accessToken, "grant", "password-register", "newPassword", password).status());
    }

    static Api.Answer passwordLogin(String phone, String password) {
        return Api.token(null, "grant", "phone-number-password", "phoneNumber", phone, "password", password);
    }

    @Test
    void phoneNumberAndPasswordLogIn() {
        String phone = Api.newPhone();
        setPassword(Api.accessToken(phone), "246810");

        assertEquals(200, passwordLogin(phone, "246810").status());
        Api.Answer wrong = passwordLogin(phone, "135790");
        assertEquals(401, wrong.status());
        assertEquals("invalid_user_credentials", wrong.json().path("error").asText());
        // An unknown phone gives user_not_found, which differs from the invalid_user_credentials
        // given for a wrong password.
        assertEquals("user_not_found", passwordLogin(Api.newPhone(), "246810").json().path("error").asText());
        // A number written with hyphens is refused as invalid_request, still with status 401.
        Api.Answer malformed = passwordLogin("010-1234-5678", "246810");
        assertEquals(401, malformed.status());
        assertEquals("invalid_request", malformed.json().path("error").asText());
    }

    @Test
    void passwordRegistrationReplacesThePassword() {
        String phone = Api.newPhone();
        String accessToken = Api.accessToken(phone);
        setPassword(accessToken, "111111");
        setPassword(accessToken, "222222");

        // After the second registration only the newest password logs in.
        assertEquals(401, passwordLogin(phone, "111111").status());
        assertEquals(200, passwordLogin(phone, "222222").status());
        // A password-register call without newPassword is answered with invalid_request.
        assertEquals("invalid_request", Api.token(accessToken, "grant", "password-register").json().path("error").asText());
    }

    @Test
    void deregistrationDisablesTheAccountAndEndsItsSessions() {
        String phone = Api.newPhone();
        JsonNode signedIn = Api.signIn(phone);
        String accessToken = signedIn.path("access_token").asText();
        setPassword(accessToken, "123123");

        // A wrong password must fail with 401 and leave the account enabled.
        assertEquals(401, Api.token(accessToken, "grant", "deregister", "password", "999999").status());
        assertTrue(Api.user(phone).path("enabled").asBoolean());

        Api.token(accessToken, "grant", "deregister", "password", "123123");
        // The user is looked up by the sub claim because deregistration changes the username and
        // removes the phone attributes.
        JsonNode user = Api.admin("GET", "/users/" + Api.claims(accessToken).path("sub").asText(), null).json();
        // The username must start with the phone plus "-deregistered_". The rest of the suffix is
        // not checked.
        assertTrue(user.path("username").asText().startsWith(phone + "-deregistered_"), user.toString());
        assertFalse(user.path("enabled").asBoolean());
        assertTrue(user.path("attributes").path("phoneNumber").isMissingNode());
        assertTrue(user.path("attributes").path("phoneNumberVerified").isMissingNode());
        // Refreshing with the refresh token from before deregistration must fail with 400, which
        // shows the session no longer works.
        Api.Answer refreshed = Api.form(Api.REALM + "/protocol/openid-connect/token", null, "client_id", "app",
                "grant_type", "refresh_token", "refresh_token", signedIn.path("refresh_token").asText());
        assertEquals(400, refreshed.status());
    }

    @Test
    void userAttributeTakesTheParameterOrTheDefault() {
        String phone = Api.newPhone();
        String accessToken = Api.accessToken(phone);

        // An explicit registered value is stored as given. With no parameter, the next call writes
        // the branch's default, "true".
        Api.token(accessToken, "grant", "user-attribute", "registered", "pending");
        assertEquals("pending", Api.user(phone).path("attributes").path("registered").path(0).asText());
        Api.token(accessToken, "grant", "user-attribute");
        assertEquals("true", Api.user(phone).path("attributes").path("registered").path(0).asText());
    }

    @Test
    void consentIsGrantedRevokedAndRequired() {
        String phone = Api.newPhone();
        String accessToken = Api.accessToken(phone);
        String consents = "/users/" + Api.claims(accessToken).path("sub").asText() + "/consents";

        assertEquals(200, Api.token(accessToken, "grant", "consent", "consent", "true").status());
        assertEquals("marketing", Api.admin("GET", consents, null).json().path(0).path("grantedClientScopes").path(0).asText());
        assertEquals(200, Api.token(accessToken, "grant", "consent", "consent", "false").status());
        // A missing entry and an empty scope list both give size 0 here, so this check only proves
        // that no scope is granted.
        assertEquals(0, Api.admin("GET", consents, null).json().path(0).path("grantedClientScopes").size());

        // consent-required refuses consent=false with 401 and "Consent required", and lets
        // consent=true through.
        Api.Answer refused = Api.token(accessToken, "grant", "consent-required", "consent", "false");
        assertEquals(401, refused.status());
        assertEquals("Consent required", refused.json().path("error_description").asText());
        assertEquals(200, Api.token(accessToken, "grant", "consent-required", "consent", "true").status());
    }
}
