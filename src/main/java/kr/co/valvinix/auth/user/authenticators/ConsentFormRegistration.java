/*
 * Records or withdraws a user's consent to one configured client scope, driven by a query
 * parameter on the request URI, and acts as its own factory. Both authenticate and action go
 * through validate, which needs a user set by an earlier step, reads three config values, and uses
 * UserConsentManager to check, grant or revoke the scope for the request's client. A required
 * consent is met either by a true parameter now or by a grant already stored for this client.
 */
package kr.co.valvinix.auth.user.authenticators;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.MultivaluedMap;

import kr.co.valvinix.auth.user.UserConsentManager;

import org.jboss.logging.Logger;
import org.keycloak.Config;
import org.keycloak.authentication.AbstractFormAuthenticator;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;

/**
 * This provider registers the consent supplied in the request
 * as URI query parameter.
 * <p>
 * The supplied consent can be stated as either as mandatory, or voluntary
 * which leaves a big degree of freedom for the user to (de)register
 * consents on the fly.
 */
public class ConsentFormRegistration extends AbstractFormAuthenticator implements AuthenticatorFactory {
    public static final String PROVIDER_ID = "consent-form-register";

    // form Parameter is the flag indicating if consent is given (e.g. user checked the checkbox)
    public static final String CONF_FORM_PARAMETER_NAME = "form_parameter_name";
    // name of the consent that may be granted
    public static final String CONF_CONSENT_SCOPE_NAME = "consent_scope_name";
    // the consent is required on login
    public static final String CONF_CONSENT_REQUIRED = "consent_required";

    private static final Logger logger = Logger.getLogger(ConsentFormRegistration.class);


    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getDisplayType() {
        return "[Dozn] Consent URI registration";
    }

    @Override
    public String getReferenceCategory() {
        return null;
    }

    @Override
    public String getHelpText() {
        return "Register consent supplied in direct grant request";
    }

    @Override
    public Authenticator create(KeycloakSession session) {
        // The class has no instance fields, so a new instance per session behaves the same as any
        // other.
        return new ConsentFormRegistration();
    }

    @Override
    public void action(AuthenticationFlowContext context) {
        // A submitted request takes the same path as the first call, so it is judged only by its
        // URI query, not by a form body.
        validate(context);
    }

    @Override
    public void init(Config.Scope config) {
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void authenticate(AuthenticationFlowContext context) {
        validate(context);
    }

    public void validate(AuthenticationFlowContext context) {

        // the user is here pre authenticated
        UserModel user = context.getUser();
        // Without a user from an earlier step there is nobody to record consent for, so the step
        // fails as invalid credentials.
        if (user == null) {
            context.failure(AuthenticationFlowError.INVALID_CREDENTIALS);
            return;
        }

        // get our config
        Map<String, String> config = context.getAuthenticatorConfig() != null ? context.getAuthenticatorConfig().getConfig() : Map.of();
        // With no authenticator config every value is null; consentRequired then becomes false,
        // since Boolean.valueOf treats null as false and only accepts "true" ignoring case.
        String paramName = config.get(CONF_FORM_PARAMETER_NAME);
        String consentScopeName = config.get(CONF_CONSENT_SCOPE_NAME);
        boolean consentRequired = Boolean.valueOf(config.get(CONF_CONSENT_REQUIRED));

        // actual value supplied in the request
        Optional<String> value = retrieveUriQuery(context, paramName);

        // required but missing parameter makes the flow fail at this point
        if (consentRequired) {

            // required but actual value that is present is "false"
            if (value.isPresent() && !Boolean.parseBoolean(value.get())) {
                // Any present value other than "true", ignoring case, counts as refusal, e.g.
                // "yes" or "1" fails a required consent.
                context.failure(AuthenticationFlowError.INVALID_CREDENTIALS);
                return;
            }

            // or possibly the consent was already granted in the past
            if (!value.isPresent() && !UserConsentManager.hasConsentScopeGranted(context.getSession(), context.getRealm(), user.getId(), consentScopeName)) {
                // With no parameter, a required consent passes only on an earlier grant. An
                // unknown configured scope name makes hasConsentScopeGranted throw ModelException,
                // which this step does not catch.
                context.failure(AuthenticationFlowError.INVALID_CREDENTIALS);
                return;
            }
        }

        // do we register or de-register?
        if (value.isPresent()) {

            // let's upsert a consent model
            if (Boolean.parseBoolean(value.get())) {
                // The returned model is not checked; the step continues to success either way.
                UserConsentManager.upsertUserConsent(context.getSession(), context.getRealm(), user.getId(), consentScopeName);

                logger.info(String.format("upsertUserConsent realm: %s, clientId: %s, userId: %s",
                        context.getRealm().getName(), context.getSession().getContext().getClient().getId(), user.getId()));
            }

            // let's revoke the consent model to de-register
            else {
                // revoked is false when nothing was granted or the update failed; it is only
                // logged. This branch is reached only when consent is not required, because a
                // present non-true value on a required consent already failed above.
                boolean revoked = UserConsentManager.revokeUserConsent(context.getSession(), context.getRealm(), user.getId(), consentScopeName);

                logger.info(String.format("revokeUserConsent realm: %s, clientId: %s, userId: %s, revoked: %s",
                        context.getRealm().getName(), context.getSession().getContext().getClient().getId(), user.getId(), revoked));
            }
        }

        // Also reached when an optional consent sent no parameter, leaving stored consent
        // unchanged. Example: consent_required true, parameter absent, scope granted earlier, so
        // success with no change.
        context.success();
    }

    /**
     * Takes the first value of the query parameter, records it as an event detail under the same
     * key, and returns it; empty when the parameter is absent.
     */
    protected Optional<String> retrieveUriQuery(AuthenticationFlowContext context, String key) {
        MultivaluedMap<String, String> inputData = context.getUriInfo().getQueryParameters();
        if (inputData.getFirst(key) != null) {
            context.getEvent().detail(key, inputData.getFirst(key));
            return Optional.of(inputData.getFirst(key));
        }
        return Optional.empty();
    }

    @Override
    public boolean requiresUser() {
        // The null-user check in validate relies on an earlier step having set the user.
        return true;
    }

    @Override
    public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
        // Every user counts as configured, so there is no per-user setup and setRequiredActions
        // does nothing.
        return true;
    }

    @Override
    public void setRequiredActions(KeycloakSession keycloakSession, RealmModel realmModel, UserModel userModel) {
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
        return true;
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        // Each property is named by the same constant validate reads, so values entered for it are
        // stored under exactly the keys looked up there. The required flag is a boolean property,
        // read back through Boolean.valueOf.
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
        // DISABLED is offered so the step can stay in a flow while switched off.
        return new AuthenticationExecutionModel.Requirement[]{
                AuthenticationExecutionModel.Requirement.REQUIRED,
                AuthenticationExecutionModel.Requirement.ALTERNATIVE,
                AuthenticationExecutionModel.Requirement.DISABLED
        };
    }
}
