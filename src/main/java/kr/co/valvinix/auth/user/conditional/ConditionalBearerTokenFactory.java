/*
 * Registers the ConditionalBearerToken condition under the id "conditional-bearer-token", so that
 * a flow can gate a sub-flow on it. Keycloak obtains the condition through getSingleton, which
 * returns the same shared instance on every call. getConfigProperties offers admins a single
 * boolean setting, saved under the key "not", which the help text describes as negating the check.
 */
package kr.co.valvinix.auth.user.conditional;

import java.util.Collections;
import java.util.List;

import org.keycloak.Config;
import org.keycloak.authentication.authenticators.conditional.ConditionalAuthenticator;
import org.keycloak.authentication.authenticators.conditional.ConditionalAuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;

public class ConditionalBearerTokenFactory implements ConditionalAuthenticatorFactory {

    public static final String PROVIDER_ID = "conditional-bearer-token";

    /**
     * Only REQUIRED and DISABLED are offered, so in a flow the condition is either evaluated or
     * switched off; ALTERNATIVE and CONDITIONAL do not appear in the admin choices.
     */
    private static final AuthenticationExecutionModel.Requirement[] REQUIREMENT_CHOICES = {
            AuthenticationExecutionModel.Requirement.REQUIRED,
            AuthenticationExecutionModel.Requirement.DISABLED
    };

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getDisplayType() {
        return "Condition - bearer token";
    }

    @Override
    public String getHelpText() {
        return "Flow is executed only if the request carries an active bearer access token";
    }

    @Override
    public ConditionalAuthenticator getSingleton() {
        // Always the same static instance, whatever flow or request asks for it.
        return ConditionalBearerToken.SINGLETON;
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
        // True so that the admin console lets an execution carry the "not" setting listed below.
        return true;
    }

    @Override
    public boolean isUserSetupAllowed() {
        return false;
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        return REQUIREMENT_CHOICES;
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        // A new property object and list are built on each call; nothing is cached between calls.
        ProviderConfigProperty negateOutput = new ProviderConfigProperty();
        negateOutput.setType(ProviderConfigProperty.BOOLEAN_TYPE);
        // The name is the key under which the admin's choice is saved in the execution's config
        // map, so it must match whatever key the condition looks up.
        negateOutput.setName("not");
        negateOutput.setLabel("Negate output");
        negateOutput.setHelpText("Apply a not to the check result");

        return Collections.singletonList(negateOutput);
    }
}
