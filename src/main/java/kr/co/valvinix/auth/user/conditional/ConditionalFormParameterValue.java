/*
 * Decides a conditional step in an authentication flow by comparing one decoded form parameter of
 * the request with a configured value. The parameter name, the expected value and the "not" flag
 * all come from the authenticator config. retrieve reads the first value for that name, and
 * matchCondition turns the comparison into a boolean that the flag can invert.
 */
package kr.co.valvinix.auth.user.conditional;

import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import kr.co.valvinix.auth.user.authenticators.SimplePasswordRegistration;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.authenticators.conditional.ConditionalAuthenticator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.services.validation.Validation;

/**
 * Checks if the value informed in the auth_flow matches the expected value
 */
public class ConditionalFormParameterValue implements ConditionalAuthenticator {
    static final ConditionalFormParameterValue SINGLETON = new ConditionalFormParameterValue();
    private static final Logger logger = Logger.getLogger(SimplePasswordRegistration.class);
    @Override
    public boolean matchCondition(AuthenticationFlowContext context) {
        Map<String,String> config = context.getAuthenticatorConfig().getConfig();
        String parameterName = config.get("parameter_name");
        final String parameterExpectedValue = config.get("parameter_expected_value");
        boolean negateOutput = Boolean.parseBoolean(config.get("not"));
        String value = retrieve(context, parameterName);
        // a missing expected value accepts any non-blank parameter value
        final boolean expected = !Validation.isBlank(value) && (parameterExpectedValue == null || parameterExpectedValue.contentEquals(value));
        logger.debug(String.format("matchCondition expected: %s, isBlank: %s, expected valued: %s", expected, Validation.isBlank(value), parameterExpectedValue));
        // Inequality works as an XOR with the flag: with not=false the result is expected itself,
        // and with not=true it is inverted, so a blank parameter then yields true.
        return negateOutput != expected;
    }

    /**
     * Takes only the first value when the form repeats a name and yields null when the name is
     * absent; a subclass can override this to read the value from elsewhere.
     */
    protected String retrieve(AuthenticationFlowContext context, String key) {
        MultivaluedMap<String, String> inputData = context.getHttpRequest().getDecodedFormParameters();
        return inputData.getFirst(key);
    }

    @Override
    public void action(AuthenticationFlowContext context) {

    }

    @Override
    public boolean requiresUser() {
        return false;
    }

    @Override
    public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {

    }

    @Override
    public void close() {

    }
}
