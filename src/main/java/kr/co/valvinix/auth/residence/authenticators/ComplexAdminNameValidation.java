/*
 * Authenticates a direct-grant request by checking a phone number, complex code and name against
 * the "complex-admin-temporary" credential. The phone number names the user. If no such user
 * exists, one is created up front so that the brute-force check and credential validation have a
 * target, and it is removed again when a parameter is missing or the check fails. On success the
 * default temporary credential's data goes into a user-session note, login failures are reset and
 * the user is set on the flow.
 */
package kr.co.valvinix.auth.residence.authenticators;

import java.util.Optional;

import kr.co.valvinix.auth.residence.credentials.ComplexAdminNameCredentialInputModel;
import kr.co.valvinix.auth.residence.credentials.ComplexAdminNameCredentialModel;
import kr.co.valvinix.auth.residence.credentials.ComplexAdminTemporaryCredentialProvider;

import net.raltaza.keycloak.phone.authenticators.BaseDirectGrantAuthenticator;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.CredentialValidator;
import org.keycloak.authentication.authenticators.util.AuthenticatorUtils;
import org.keycloak.credential.CredentialModel;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.events.Details;
import org.keycloak.events.Errors;
import org.keycloak.events.EventType;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelDuplicateException;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.protocol.oidc.OIDCLoginProtocol;
import org.keycloak.services.ServicesLogger;
import org.keycloak.services.validation.Validation;
import org.keycloak.sessions.AuthenticationSessionModel;

public class ComplexAdminNameValidation extends BaseDirectGrantAuthenticator implements CredentialValidator<ComplexAdminTemporaryCredentialProvider> {

    public static final String PROVIDER_ID = "complex-admin-name";

    protected static final Logger logger = Logger.getLogger(ComplexAdminNameValidation.class);

    public ComplexAdminNameValidation() {
        super(PROVIDER_ID, "[Dozn] Complex admin name validation", "Validates the complex admin temporary by name");
    }

    @Override
    public void authenticate(AuthenticationFlowContext context) {
        // Every event raised below carries this provider id and the credential type; failure paths
        // switch the event type to the token-retrieve error.
        context.getEvent()
                .event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN)
                .detail(Details.IDENTITY_PROVIDER, PROVIDER_ID)
                .detail(Details.CREDENTIAL_TYPE, getType(context.getSession()));

        String phoneNumberAsUsername = retrievePhoneNumber(context);
        // A blank phone number ends the flow with an invalid-request response before any user
        // lookup or creation.
        if (Validation.isBlank(phoneNumberAsUsername)) {
            context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
            invalidRequest(context, "Invalid: phoneNumber");
            return;
        }

        context.getEvent().detail(Details.USERNAME, phoneNumberAsUsername);
        // The attempted username is recorded on the auth session before any lookup, so failures
        // that follow still carry it.
        context.getAuthenticationSession().setAuthNote("ATTEMPTED_USERNAME", phoneNumberAsUsername);

        // A user set by an earlier step wins, and the phone-number user must be that same account:
        // context user "u1" with phone user "u2" fails as a mismatch, while a phone number with no
        // account keeps "u1".
        UserModel user = context.getUser();
        try {
            UserModel phoneUser = KeycloakModelUtils.findUserByNameOrEmail(context.getSession(), context.getRealm(), phoneNumberAsUsername);
            if (user == null) {
                user = phoneUser;
            } else if (phoneUser != null && !user.getId().contentEquals(phoneUser.getId())) {
                // phone number mismatch error
                invalidUser(context, user, "Mismatch phone number");
                return;
            }
        } catch (ModelDuplicateException mde) {
            // More than one account matching the phone number is treated as user not found.
            ServicesLogger.LOGGER.modelDuplicateException(mde);
            invalidNotFoundUser(context);
            return;
        }

        // a user created for an unknown phone number is removed again when the check fails
        boolean newUser = user == null;
        if (newUser) {
            user = context.getSession().users().addUser(context.getRealm(), phoneNumberAsUsername);
            // The phone number is also left as the OIDC login hint for this session.
            context.getAuthenticationSession().setClientNote(OIDCLoginProtocol.LOGIN_HINT_PARAM, phoneNumberAsUsername);
        }

        // Runs after creation, so a freshly added user is checked too; a non-null error ends the
        // flow through invalidUserWithGrantFailures.
        String bruteForceError = AuthenticatorUtils.getDisabledByBruteForceEventError(context.getProtector(), context.getSession(), context.getRealm(), user);
        if (bruteForceError != null) {
            invalidUserWithGrantFailures(context, user, bruteForceError);
            return;
        }

        Optional<String> complexCodeOptional = retrieve(context, "complexCode");
        // An absent complexCode rejects the request, and only a user created above is deleted; an
        // existing account is left alone.
        if (!complexCodeOptional.isPresent()) {
            context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
            invalidRequest(context, "Invalid parameter: complexCode");
            if (newUser) context.getSession().users().removeUser(context.getRealm(), user);
            return;
        }

        logger.info(String.format("Set parameters complexCode: %s", complexCodeOptional.orElse("no complexCode")));
        String complexCode = complexCodeOptional.get();

        Optional<String> nameOptional = retrieve(context, "name");
        if (!nameOptional.isPresent()) {
            context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
            // The request parameter is "name", although the error text calls it holderName.
            invalidRequest(context, "Invalid parameter: holderName");
            if (newUser) context.getSession().users().removeUser(context.getRealm(), user);
            return;
        }
        logger.info(String.format("Set parameters holder name: %s", nameOptional.orElse("no name")));
        String name = nameOptional.get();

        // The complex code and name form the credential input that the user's credential manager
        // validates; false is reported as invalid credentials with grant-failure handling.
        ComplexAdminNameCredentialInputModel credentialInput = new ComplexAdminNameCredentialInputModel(complexCode, name);
        boolean valid = user.credentialManager().isValid(credentialInput);
        if (!valid) {
            context.getEvent().user(user).error(Errors.INVALID_USER_CREDENTIALS);
            context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
            invalidUserCredentialsWithGrantFailures(context, user, "잘못된 접근입니다.\n고객센터(1600-0000)로 문의해주세요.");
            if (newUser) context.getSession().users().removeUser(context.getRealm(), user);
            return;
        }

        ComplexAdminTemporaryCredentialProvider credentialProvider = getCredentialProvider(context.getSession());
        // The default temporary credential may be null; apply then skips the note.
        ComplexAdminNameCredentialModel credential = credentialProvider.getDefaultCredential(context.getSession(), context.getRealm(), user);

        apply(context.getSession(), user, credential);

        // Failures are reset only after a successful check, and the user is set before success is
        // signalled.
        resetUserLoginFailures(context, user);
        context.setUser(user);
        context.success();
    }

    /**
     * Copies the credential's data into the "complex-admin-temporary" user-session note. A null
     * credential or null data leaves the session untouched. Needs an authentication session in the
     * context.
     */
    public void apply(KeycloakSession session, UserModel user, CredentialModel credential) {
        logger.info(String.format("Apply %s %s", user.getUsername(), credential));
        if (credential == null || credential.getCredentialData() == null) {
            return;
        }
        AuthenticationSessionModel authSession = session.getContext().getAuthenticationSession();
        authSession.setUserSessionNote("complex-admin-temporary", credential.getCredentialData());
    }

    @Override
    public boolean requiresUser() {
        // No user is needed up front, because authenticate resolves or creates one from the phone
        // number.
        return false;
    }

    @Override
    public ComplexAdminTemporaryCredentialProvider getCredentialProvider(KeycloakSession session) {
        // Cast from the provider registered as "complex-admin-temporary"; a provider of any other
        // class there throws ClassCastException.
        return (ComplexAdminTemporaryCredentialProvider)session.getProvider(CredentialProvider.class, "complex-admin-temporary");
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        // Lets an admin mark this step required, alternative, conditional or disabled.
        return new AuthenticationExecutionModel.Requirement[] {
                AuthenticationExecutionModel.Requirement.REQUIRED,
                AuthenticationExecutionModel.Requirement.ALTERNATIVE,
                AuthenticationExecutionModel.Requirement.CONDITIONAL,
                AuthenticationExecutionModel.Requirement.DISABLED
        };
    }
}
