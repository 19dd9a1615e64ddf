/*
 * Authenticates a complex admin by a one-time code that arrives with a phone number in the query
 * string, both on the first call and on a form action. The phone number resolves or creates the
 * user, and the "complex-admin" credential provider validates the code. On success apply copies
 * the default credential's data onto the user: session note, phone attributes, complex-admin
 * attributes, every role of the current client, first name and the enabled flag. Missing or
 * malformed input re-challenges without a message; a mismatch, duplicate or wrong code fails with
 * a challenge. A user created here is removed only when the code is wrong.
 */
package kr.co.valvinix.auth.residence.authenticators;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import kr.co.valvinix.auth.residence.UserComplexAdminAttributes;
import kr.co.valvinix.auth.residence.credentials.ComplexAdminCredentialModel;
import kr.co.valvinix.auth.residence.credentials.ComplexAdminCredentialProvider;
import kr.co.valvinix.auth.residence.credentials.data.ComplexAdminCredentialOtpData;

import net.raltaza.keycloak.phone.UserPhoneNumberAttributes;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.CredentialValidator;
import org.keycloak.authentication.RequiredActionFactory;
import org.keycloak.authentication.RequiredActionProvider;
import org.keycloak.authentication.authenticators.browser.AbstractUsernameFormAuthenticator;
import org.keycloak.authentication.requiredactions.UpdateTotp;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.events.Details;
import org.keycloak.events.Errors;
import org.keycloak.events.EventType;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelDuplicateException;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.protocol.oidc.OIDCLoginProtocol;
import org.keycloak.representations.idm.OAuth2ErrorRepresentation;
import org.keycloak.services.ServicesLogger;
import org.keycloak.services.validation.Validation;
import org.keycloak.sessions.AuthenticationSessionModel;

public class ComplexAdminOtpForm extends AbstractUsernameFormAuthenticator implements Authenticator, CredentialValidator<ComplexAdminCredentialProvider> {
    protected static final Logger logger = Logger.getLogger(ComplexAdminOtpValidation.class);

    @Override
    public void action(AuthenticationFlowContext context) {
        // Form submissions take the same path as the first call, so input is still read from the
        // URI query rather than a posted form body.
        validateOTP(context);
    }

    @Override
    public void authenticate(AuthenticationFlowContext context) {
        validateOTP(context);
    }

    public void validateOTP(AuthenticationFlowContext context) {
        context.getEvent()
                .event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN)
                .detail(Details.IDENTITY_PROVIDER, ComplexAdminOtpFormFactory.PROVIDER_ID)
                .detail(Details.CREDENTIAL_TYPE, getType(context.getSession()));

        MultivaluedMap<String, String> inputData = context.getUriInfo().getQueryParameters();

        String code = inputData.getFirst("code");
        // With no code yet, as on a first visit, the plain form challenge is shown with no error
        // message.
        if (code == null) {
            Response challengeResponse = this.challenge(context, null);
            context.challenge(challengeResponse);
            return;
        }

        // get phone number from requested param
        String phoneNumberAsUsername = inputData.getFirst("phoneNumber");
        if (Validation.isBlank(phoneNumberAsUsername)) {
            Response challengeResponse = this.challenge(context, null);
            context.challenge(challengeResponse);
            return;
        }

        // Only 10 or 11 digits pass, e.g. "01012345678" passes while "010-1234-5678" re-challenges
        // without an error message.
        if (!isValidDigitsPhoneNumber(phoneNumberAsUsername)) {
            Response challengeResponse = this.challenge(context, null);
            context.challenge(challengeResponse);
            return;
        }

        logger.info(String.format("Validate OTP phone:%s", phoneNumberAsUsername));

        // A fixed id, set on the credential input below and recorded on the event.
        String credentialId = "complex-admin";
        context.getEvent().detail("selected_credential_id", credentialId);

        // A user set earlier must be the phone-number user; otherwise the phone user is taken, and
        // with neither a new one is created below.
        UserModel user = context.getUser();
        try {
            UserModel phoneUser = KeycloakModelUtils.findUserByNameOrEmail(context.getSession(), context.getRealm(), phoneNumberAsUsername);
            if (phoneUser != null) {
                if (user != null && !user.getId().contentEquals(phoneUser.getId())) {
                    // phone number mismatch error
                    context.getEvent().error(Errors.INVALID_USER_CREDENTIALS);
                    Response challengeResponse = this.challenge(context, "invalidTotpMessage", "totp");
                    context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, challengeResponse);
                    return;
                } else {
                    user = phoneUser;
                }
            }
        } catch (ModelDuplicateException mde) {
            // Duplicate matches for the phone number fail as invalid credentials, with the TOTP
            // error message shown on the form.
            ServicesLogger.LOGGER.modelDuplicateException(mde);
            context.getEvent().error(Errors.INVALID_USER_CREDENTIALS);
            Response challengeResponse = this.challenge(context, "invalidTotpMessage", "totp");
            context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, challengeResponse);
            return;
        }

        // a user created for an unknown phone number is removed again when the code fails
        boolean newUser = user == null;
        if (newUser) {
            // The new user also gets the phone number as the OIDC login hint for this session.
            user = context.getSession().users().addUser(context.getRealm(), phoneNumberAsUsername);
            context.getAuthenticationSession().setClientNote(OIDCLoginProtocol.LOGIN_HINT_PARAM, phoneNumberAsUsername);
        }

        ComplexAdminCredentialProvider credentialProvider = getCredentialProvider(context.getSession());
        // The submitted code is the challenge response, and the type comes from the provider so
        // the credential manager checks it against that provider's credentials.
        UserCredentialModel credentialModel = new UserCredentialModel(credentialId, credentialProvider.getType(), code);

        boolean valid = user.credentialManager().isValid(credentialModel);
        logger.info(String.format("valid %s", valid));
        if (!valid) {
            context.getEvent().user(user).error(Errors.INVALID_USER_CREDENTIALS);
            Response challengeResponse = this.challenge(context, "invalidTotpMessage", "totp");
            context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, challengeResponse);
            // Removal comes after the failure challenge; for an existing user nothing is undone.
            if (newUser) context.getSession().users().removeUser(context.getRealm(), user);
            return;
        }

        // The default credential supplies the data that apply writes onto the user.
        ComplexAdminCredentialModel credential = credentialProvider.getDefaultCredential(context.getSession(), context.getRealm(), user);

        apply(context.getSession(), user, credential);

        context.setUser(user);

        context.success();
    }

    /**
     * The pattern is compiled on each call; without a Unicode flag \d matches only 0 to 9.
     */
    public boolean isValidDigitsPhoneNumber(String value) {
        Pattern pattern = Pattern.compile("^\\d{10}$|^\\d{11}$");
        return pattern.matcher(value).matches();
    }

    /**
     * Runs only after a valid code. Null credential data stops it before any change. Otherwise the
     * session note is keyed by the credential type, then phone attributes, complex-admin
     * attributes (replacing any earlier complex code), client roles, first name and the enabled
     * flag are set in that order.
     */
    public void apply(KeycloakSession session, UserModel user, ComplexAdminCredentialModel credential) {
        logger.info(String.format("apply %s", credential.getCredentialData()));
        ComplexAdminCredentialOtpData credentialData = credential.getCredentialDataObject();
        if (credentialData == null) {
            return;
        }

        AuthenticationSessionModel authSession = session.getContext().getAuthenticationSession();
        authSession.setUserSessionNote(getType(session), credential.getCredentialData());

        UserPhoneNumberAttributes.setPhoneNumberAttributesOnly(session,
                session.getContext().getRealm(),
                user,
                credentialData.getPhoneNumber());

        UserComplexAdminAttributes.setComplexAdminAttributes(session,
                session.getContext().getRealm(),
                user,
                credentialData.getOriginalId(),
                credentialData.getComplexCode());

        // Grants each role defined on the requesting client, not realm roles, so a client must be
        // present in the session context.
        session.getContext()
                .getClient()
                .getRolesStream()
                .forEach(role -> user.grantRole(role));

        user.setFirstName(credentialData.getFirstName());

        // Enables the account, including one that validateOTP has just created.
        user.setEnabled(true);

        logger.info(String.format("applied"));
    }

    @Override
    public boolean requiresUser() {
        // No user is needed up front, because validateOTP resolves or creates one from the phone
        // number.
        return false;
    }

    @Override
    public ComplexAdminCredentialProvider getCredentialProvider(KeycloakSession session) {
        // Cast from the provider registered as "complex-admin"; a provider of any other class
        // there throws ClassCastException.
        return (ComplexAdminCredentialProvider)session.getProvider(CredentialProvider.class, "complex-admin");
    }

    @Override
    public void close() {

    }

    /**
     * Fails the flow as INVALID_USER with a 401 OAuth2 invalid_request body that carries the given
     * description.
     */
    protected void invalidRequest(AuthenticationFlowContext context, String errorDescription) {
        context.getEvent().error(Errors.INVALID_REQUEST);
        Response challengeResponse = this.errorResponse(Response.Status.UNAUTHORIZED.getStatusCode(), "invalid_request", errorDescription);
        context.failure(AuthenticationFlowError.INVALID_USER, challengeResponse);
    }

    /**
     * Builds a JSON response whose body is an OAuth2 error, e.g. status 401 with error
     * "invalid_request" and the given description.
     */
    public Response errorResponse(int status, String error, String errorDescription) {
        OAuth2ErrorRepresentation errorRep = new OAuth2ErrorRepresentation(error, errorDescription);

        return Response.status(status).entity(errorRep).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    @Override
    public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
        return user.credentialManager().isConfiguredFor(getCredentialProvider(session).getType());
    }

    @Override
    public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {
        AuthenticationSessionModel authenticationSession = session.getContext().getAuthenticationSession();
        if(!authenticationSession.getRequiredActions().contains(UserModel.RequiredAction.CONFIGURE_TOTP.name())) {
            authenticationSession.addRequiredAction(UserModel.RequiredAction.CONFIGURE_TOTP);
        }
    }

    @Override
    public List<RequiredActionFactory> getRequiredActions(KeycloakSession session) {
        // The cast assumes the required-action factory registered as CONFIGURE_TOTP is UpdateTotp.
        return Collections.singletonList(( UpdateTotp ) session.getKeycloakSessionFactory()
                        .getProviderFactory(RequiredActionProvider.class,
                                UserModel.RequiredAction.CONFIGURE_TOTP.name()));
    }
}
