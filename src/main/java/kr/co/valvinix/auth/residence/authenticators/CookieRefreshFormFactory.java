/*
 * Registers the CookieRefreshForm authenticator under the id "cookie-refresh" in the "cookie"
 * reference category. One form instance is built when the class loads and create returns that same
 * object for every session, so all requests share it. The factory offers no configuration and no
 * user setup.
 */
package kr.co.valvinix.auth.residence.authenticators;

import java.util.List;

import org.keycloak.Config;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;

public class CookieRefreshFormFactory implements AuthenticatorFactory {

    public static final String PROVIDER_ID = "cookie-refresh";
    /**
     * Built once at class load and shared by all sessions and requests through create.
     */
    public static final CookieRefreshForm SINGLETON = new CookieRefreshForm();

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getReferenceCategory() {
        return "cookie";
    }

    @Override
    public String getDisplayType() {
        return "Cookie Refresh";
    }

    @Override
    public String getHelpText() {
        return "Keeps the SSO cookie session only for the same verified phoneNumber as requested.";
    }

    @Override
    public Authenticator create(KeycloakSession session) {
        // Ignores the session and returns the shared instance; the form receives request data only
        // through the calls Keycloak makes on it.
        return SINGLETON;
    }

    @Override
    public void init(Config.Scope config) {

    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void close() {

    }

    @Override
    public boolean isConfigurable() {
        return false;
    }

    @Override
    public boolean isUserSetupAllowed() {
        return false;
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        // REQUIREMENT_CHOICES is not declared in this class; it is the constant inherited from
        // Keycloak's configurable factory interface.
        return REQUIREMENT_CHOICES;
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        // No properties to list, in line with isConfigurable returning false.
        return null;
    }
}
