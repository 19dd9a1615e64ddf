/*
 * Integration tests of complex admin sign-in. The direct grant test checks that only the admin
 * phone's certification passes. The browser tests drive client "web" through authorization
 * requests and handle redirects themselves. All tests use fixed phones whose users persist in the
 * realm from one test to the next.
 */
package security.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static security.it.Api.REALM;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/**
 * Complex admin checks through the APT stand-in, and the browser flow of client "web": the complex
 * admin OTP form, the consent of the URI query and the cookie refresh.
 */
class ComplexAdminIT {

    static final String ADMIN_PHONE = "01040000001";
    static final String CERTIFICATION = "CERT-480-001";

    /** An authorization request of client "web" in a browser that keeps its cookies. */
    static HttpResponse<String> authorize(HttpClient browser, String query) {
        // The JDK HttpClient does not follow redirects by default, so a 302 reaches the caller and
        // its Location can be checked.
        try {
            URI uri = URI.create(REALM + "/protocol/openid-connect/auth?client_id=web&response_type=code&scope=openid"
                    + "&redirect_uri=http://127.0.0.1/callback&" + query);
            return browser.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static boolean redirectsWithCode(HttpResponse<String> response) {
        // True only for a 302 whose Location holds "code="; a 200 means a page was shown instead.
        return response.statusCode() == 302 && response.headers().firstValue("Location").orElse("").contains("code=");
    }

    /** The tokens of client "web" for the code of an authorization redirect. */
    static JsonNode codeTokens(HttpResponse<String> redirect) {
        // Takes the code parameter value from Location and redeems it at the token endpoint with
        // the same redirect_uri.
        Matcher code = Pattern.compile("[?&]code=([^&]+)").matcher(redirect.headers().firstValue("Location").orElse(""));
        assertTrue(code.find(), redirect.toString());
        return Api.form(REALM + "/protocol/openid-connect/token", null, "client_id", "web", "grant_type", "authorization_code",
                "code", code.group(1), "redirect_uri", "http://127.0.0.1/callback").json();
    }

    @Test
    void complexAdminOtpBranchStoresTheCertification() {
        String phone = "01040000002";
        // A signed-in user of another phone is refused with 401 for this grant.
        Api.Answer refused = Api.token(Api.accessToken(phone), "grant", "complex-admin-otp", "code", "CERT-480-002");
        assertEquals(401, refused.status());

        Api.Answer tokens = Api.token(Api.accessToken(ADMIN_PHONE), "grant", "complex-admin-otp", "code", CERTIFICATION);
        assertEquals(200, tokens.status(), tokens.body());
        JsonNode credentials = Api.credentials(Api.user(ADMIN_PHONE).path("id").asText());
        // The stored credential records the admin's original id "admin480".
        assertTrue(StreamSupport.stream(credentials.spliterator(), false).anyMatch(c -> c.path("type").asText().equals("complex-admin-name")
                && c.path("credentialData").asText().contains("\"originalId\":\"admin480\"")), credentials.toString());
    }

    @Test
    void webFormSignsTheAdminInAndTheCookieRefreshFollowsThePhoneNumber() {
        // A CookieManager keeps the Keycloak cookies between authorize calls, as a browser would.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String phone = "01040000003";

        // With the phone only, the answer is a page (200) and there is no code yet.
        assertEquals(200, authorize(browser, "phoneNumber=" + phone).statusCode());
        // With the certification and consent, the request redirects with a code and creates the
        // user with the attributes, role and consent checked below.
        assertTrue(redirectsWithCode(authorize(browser, "phoneNumber=" + phone + "&code=CERT-480-003&consent=true")));
        JsonNode user = Api.user(phone);
        String userId = user.path("id").asText();
        assertEquals("Kang Admin", user.path("firstName").asText());
        assertEquals("true", user.path("attributes").path("hasComplexAdminRole").path(0).asText());
        assertEquals("480", user.path("attributes").path("adminableComplexCodes").path(0).asText());
        assertEquals("true", user.path("attributes").path("phoneNumberVerified").path(0).asText());
        JsonNode roles = Api.admin("GET", "/users/" + userId + "/role-mappings", null).json();
        assertEquals("complex-admin", roles.path("clientMappings").path("web").path("mappings").path(0).path("name").asText());
        JsonNode consents = Api.admin("GET", "/users/" + userId + "/consents", null).json();
        assertEquals("marketing", consents.path(0).path("grantedClientScopes").path(0).asText());

        // Same browser with the phone only: the cookie now signs in without a code.
        assertTrue(redirectsWithCode(authorize(browser, "phoneNumber=" + phone)));
        assertEquals(1, Api.admin("GET", "/users/" + userId + "/sessions", null).json().size());
        // Another phone over the same cookie shows the page again and ends the first user's
        // session, as the count drops from 1 to 0.
        assertEquals(200, authorize(browser, "phoneNumber=" + Api.newPhone()).statusCode());
        assertEquals(0, Api.admin("GET", "/users/" + userId + "/sessions", null).json().size());

        // The name match ignores case: "kang admin" passes against the first name "Kang Admin".
        Api.Answer named = Api.token(null, "grant", "complex-admin-name", "phoneNumber", phone, "complexCode", "480", "name", "kang admin");
        assertEquals(200, named.status(), named.body());
        // The wrong complex code 999 is refused.
        Api.Answer otherComplex = Api.token(null, "grant", "complex-admin-name", "phoneNumber", phone, "complexCode", "999", "name", "Kang Admin");
        assertEquals(401, otherComplex.status());
        String stranger = Api.newPhone();
        // A phone with no user is refused. A web request with an unaccepted certification creates
        // no user for it.
        assertEquals(401, Api.token(null, "grant", "complex-admin-name", "phoneNumber", stranger, "complexCode", "480", "name", "Kang Admin").status());
        authorize(HttpClient.newBuilder().cookieHandler(new CookieManager()).build(), "phoneNumber=" + stranger + "&code=CERT-480-999");
        assertEquals(0, Api.users(stranger).size());
    }

    @Test
    void anotherPhoneOverTheCookieSignsThatAdminIn() {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // Signs the admin in first, so the cookie belongs to ADMIN_PHONE.
        codeTokens(authorize(browser, "phoneNumber=" + ADMIN_PHONE + "&code=" + CERTIFICATION + "&consent=true"));
        JsonNode tokens = codeTokens(authorize(browser, "phoneNumber=01040000003&code=CERT-480-003&consent=true"));
        // The token is for the second phone, not for the cookie's admin.
        assertEquals("01040000003", Api.claims(tokens.path("access_token").asText()).path("preferred_username").asText());
        // leaves no session of 01040000003 behind for the session counts of the test above
        Api.admin("POST", "/users/" + Api.user("01040000003").path("id").asText() + "/logout", null);
    }
}
