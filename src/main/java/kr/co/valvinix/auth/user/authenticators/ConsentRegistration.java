package kr.co.valvinix.auth.user.authenticators;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kr.co.valvinix.auth.user.UserConsentManager;

import net.raltaza.keycloak.phone.authenticators.BaseDirectGrantAuthenticator;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;

/**
 * This provider registers the consent supplied in direct grant request.
 *
 * The supplied consent can be stated as either as mandatory, or voluntary
 * which leaves a big degree of freedom for the user to (de)register
 * consents on the fly.
 */
public class ConsentRegistration extends BaseDirectGrantAuthenticator {
    public final static String PROVIDER_ID = "consent-register";

    // form Parameter is the flag indicating if consent is given (e.g. user checked the checkbox)
    public static final String CONF_FORM_PARAMETER_NAME = "form_parameter_name";
    // name of the consent that may be granted
    public static final String CONF_CONSENT_SCOPE_NAME = "consent_scope_name";
    // the consent is required on login
    public static final String CONF_CONSENT_REQUIRED = "consent_required";

    private static final Logger logger = Logger.getLogger(ConsentRegistration.class);

    public ConsentRegistration() {
        super(PROVIDER_ID, "[Dozn] Consent registration",
                "Register consent supplied in direct grant request");
    }

    /**
     * Same decision rules as ConsentFormRegistration, but the value comes from the base class
     * retrieve. Failures are reported as invalid requests with "Consent required".
     */
    @Override
    public void authenticate(AuthenticationFlowContext context) {

        // the user is provided as separate authentication
        UserModel user = context.getUser();
        if (user == null) {
            invalidNotFoundUser(context);
            return;
        }

        // get our config {form Parameter name, consent scope name, consent required?}
        Map<String, String> config = context.getAuthenticatorConfig() != null ? context.getAuthenticatorConfig().getConfig() : Map.of();
        String paramName = config.get(CONF_FORM_PARAMETER_NAME);
        String consentScopeName = config.get(CONF_CONSENT_SCOPE_NAME);
        // A missing setting, or any value other than "true" ignoring case, makes the consent
        // optional.
        boolean consentRequired = Boolean.valueOf(config.get(CONF_CONSENT_REQUIRED));

        // actual value supplied in the request
        Optional<String> value = retrieve(context, paramName);

        // required but missing parameter makes the flow fail at this point
        if (consentRequired) {

            // required but actual value that is present is "false"
            if (value.isPresent() && !Boolean.parseBoolean(value.get())) {
                // Any present value other than "true" ignoring case, such as "yes", counts as a
                // refusal.
                invalidRequest(context, "Consent required");
                return;
            }

            // or possibly the consent was already granted in the past
            if (!value.isPresent() && !UserConsentManager.hasConsentScopeGranted(context.getSession(), context.getRealm(), user.getId(), consentScopeName)) {
                // hasConsentScopeGranted above throws for an unknown scope name, and that
                // exception is not caught here.
                invalidRequest(context, "Consent required");
                return;
            }
        }

        // do we register or de-register?
        if (value.isPresent()) {

            // let's upsert a consent model
            if (Boolean.parseBoolean(value.get())) {
                // The result is not checked. A null from a failed upsert still logs and still ends
                // in success.
                UserConsentManager.upsertUserConsent(context.getSession(), context.getRealm(), user.getId(), consentScopeName);

                logger.info(String.format("upsertUserConsent realm: %s, clientId: %s, userId: %s",
                        context.getRealm().getName(), context.getSession().getContext().getClient().getId(), user.getId()));
            }

            // let's revoke the consent model to de-register
            else {
                // A false result is only logged and the flow still succeeds.
                boolean revoked = UserConsentManager.revokeUserConsent(context.getSession(), context.getRealm(), user.getId(), consentScopeName);

                logger.info(String.format("revokeUserConsent realm: %s, clientId: %s, userId: %s, revoked: %s",
                        context.getRealm().getName(), context.getSession().getContext().getClient().getId(), user.getId(), revoked));
            }
        }

        context.success();
    }

    @Override
    public boolean requiresUser() {
        return true;
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }

    /**
     * These names must equal the keys read in authenticate.
     */
    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        ProviderConfigProperty formParameterName = new ProviderConfigProperty();
        formParameterName.setType(ProviderConfigProperty.STRING_TYPE);
        formParameterName.setName(CONF_FORM_PARAMETER_NAME);
        formParameterName.setLabel("Form parameter name");
        formParameterName.setHelpText("Name of the form parameter");

        ProviderConfigProperty consentScopeName = new ProviderConfigProperty();
        consentScopeName.setType(ProviderConfigProperty.STRING_TYPE);
        consentScopeName.setName(CONF_CONSENT_SCOPE_NAME);
        consentScopeName.setLabel("Consent scope name");
        consentScopeName.setHelpText("Name of the consent to check");

        ProviderConfigProperty consentRequired = new ProviderConfigProperty();
        consentRequired.setType(ProviderConfigProperty.BOOLEAN_TYPE);
        consentRequired.setName(CONF_CONSENT_REQUIRED);
        consentRequired.setLabel("Consent required");
        consentRequired.setHelpText("Apply a not to the check required");

        return Arrays.asList(formParameterName, consentScopeName, consentRequired);
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        return new AuthenticationExecutionModel.Requirement[]{
                AuthenticationExecutionModel.Requirement.REQUIRED,
                AuthenticationExecutionModel.Requirement.ALTERNATIVE,
                AuthenticationExecutionModel.Requirement.DISABLED
        };
    }
}
