/*
 * Registers the ConditionalFormParameterValue condition under the id
 * "conditional-form-parameter-value", for gating a sub-flow on a submitted form field. Keycloak
 * obtains the condition through getSingleton, which returns one shared instance.
 * getConfigProperties offers three admin settings: the parameter name, an optional expected value
 * and a boolean "not".
 */
package kr.co.valvinix.auth.user.conditional;

import java.util.Arrays;
import java.util.List;

import org.keycloak.Config;
import org.keycloak.authentication.authenticators.conditional.ConditionalAuthenticator;
import org.keycloak.authentication.authenticators.conditional.ConditionalAuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;

public class ConditionalFormParameterValueFactory implements ConditionalAuthenticatorFactory {

    public static final String PROVIDER_ID = "conditional-form-parameter-value";

    /**
     * Only REQUIRED and DISABLED are offered, so the condition is either checked or switched off.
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
        return "Condition - form parameter value";
    }

    @Override
    public String getHelpText() {
        return "Flow is executed only if the form parameter has the expected value";
    }

    @Override
    public ConditionalAuthenticator getSingleton() {
        // The same static instance is returned on every call.
        return ConditionalFormParameterValue.SINGLETON;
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
        // The names parameter_name, parameter_expected_value and not are the keys under which the
        // admin's values are saved in the execution's config map; renaming any of them here
        // changes which key is written.
        ProviderConfigProperty parameterName = new ProviderConfigProperty();
        parameterName.setType(ProviderConfigProperty.STRING_TYPE);
        parameterName.setName("parameter_name");
        parameterName.setLabel("Form parameter name");
        parameterName.setHelpText("Name of the form parameter to check");

        // A plain string with no default, so an admin may leave it empty.
        ProviderConfigProperty parameterExpectedValue = new ProviderConfigProperty();
        parameterExpectedValue.setType(ProviderConfigProperty.STRING_TYPE);
        parameterExpectedValue.setName("parameter_expected_value");
        parameterExpectedValue.setLabel("Expected value");
        parameterExpectedValue.setHelpText("Expected value of the form parameter; when absent, any non-blank value matches");

        ProviderConfigProperty negateOutput = new ProviderConfigProperty();
        negateOutput.setType(ProviderConfigProperty.BOOLEAN_TYPE);
        negateOutput.setName("not");
        negateOutput.setLabel("Negate output");
        negateOutput.setHelpText("Apply a not to the check result");

        // A fixed-size list built anew on each call, in the order name, expected value, negation.
        return Arrays.asList(parameterName, parameterExpectedValue, negateOutput);
    }
}
