/*
 * Checks a complex administrator during a direct grant by sending the user's verified phone number
 * and the submitted code parameter to an external verifier. authenticate runs its checks in a
 * fixed order: user present, enabled, not locked by brute-force detection, verified phone number,
 * then code present. Each failure switches the event to an error type and ends the flow through a
 * base-class helper. When the verifier returns a credential, apply stores its data, and only after
 * that are login failures reset and the flow marked successful.
 */
package kr.co.valvinix.auth.residence.authenticators;

import java.util.Optional;

import kr.co.valvinix.auth.residence.credentials.ComplexAdminCredentialModel;
import kr.co.valvinix.auth.residence.credentials.ComplexAdminCredentialProvider;
import kr.co.valvinix.auth.residence.integrated.APTComplexAdminVerifier;

import net.raltaza.keycloak.phone.UserPhoneNumberAttributes;
import net.raltaza.keycloak.phone.authenticators.BaseDirectGrantAuthenticator;
import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.CredentialValidator;
import org.keycloak.authentication.authenticators.util.AuthenticatorUtils;
import org.keycloak.credential.CredentialModel;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.events.Details;
import org.keycloak.events.EventType;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.services.validation.Validation;
import org.keycloak.sessions.AuthenticationSessionModel;

public class ComplexAdminOtpValidation extends BaseDirectGrantAuthenticator implements CredentialValidator<ComplexAdminCredentialProvider> {

    /**
     * Used as the provider id passed to the base class and as the identity-provider detail on
     * every event this authenticator records.
     */
    public static final String PROVIDER_ID = "complex-admin-otp";

    protected static final Logger logger = Logger.getLogger(ComplexAdminOtpValidation.class);

    public ComplexAdminOtpValidation() {
        super(
                PROVIDER_ID,
                "[Dozn] Complex Admin OTP validation",
                "Validates the complex admin by The API of Dozn"
        );
    }

    @Override
    public void authenticate(AuthenticationFlowContext context) {
        // The event starts as a token-retrieval event, and each failure branch below switches it
        // to the error type so the recorded event shows the outcome.
        context
                .getEvent()
                .event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN)
                .detail(Details.IDENTITY_PROVIDER, PROVIDER_ID)
                .detail(Details.CREDENTIAL_TYPE, getType(context.getSession()));

        UserModel user = context.getUser();
        if (user == null) {
            context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
            invalidNotFoundUser(context);
            return;
        }

        if (!user.isEnabled()) {
            context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
            invalidUser(context, user,"User is now allowed");
            return;
        }

        // A non-null result names the brute-force error. Checking it before the verifier call
        // means a locked user never reaches the external verifier.
        String bruteForceError = AuthenticatorUtils.getDisabledByBruteForceEventError(context.getProtector(), context.getSession(), context.getRealm(), user);
        if (bruteForceError != null) {
            context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
            invalidUserWithGrantFailures(context, user, bruteForceError);
            return;
        }

        // The verified phone number serves as the username for events and as the key sent to the
        // verifier. A user without one gets an invalid-request error.
        String phoneNumberAsUsername = UserPhoneNumberAttributes.getVerifiedPhoneNumber(user);
        logger.info(String.format("ComplexAdmin OTP authenticate phoneNumber %s username %s", phoneNumberAsUsername, user.getUsername()));
        if (Validation.isBlank(phoneNumberAsUsername)) {
            context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
            invalidRequest(context, "Must have verified phone number");
            return;
        }

        context.getEvent().detail(Details.USERNAME, phoneNumberAsUsername);
        context.getAuthenticationSession().setAuthNote("ATTEMPTED_USERNAME", phoneNumberAsUsername);

        Optional<String> codeOptional = retrieve(context, "code");
        if (!codeOptional.isPresent()) {
            context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
            invalidRequest(context, "Invalid parameter: code");
            return;
        }

        try {
            // A null credential and a ValidatingFailure are handled the same way, and both count
            // as a failed grant against this user.
            APTComplexAdminVerifier verifier = new APTComplexAdminVerifier();

            ComplexAdminCredentialModel credential = verifier.verify(phoneNumberAsUsername, codeOptional.get());
            if (credential == null) {
                context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
                invalidUserCredentialsWithGrantFailures(context, user);
                return;
            }
            // apply must run while the flow is active, because it reads the authentication session
            // from the session context.
            apply(context.getSession(), credential, user);
        } catch (ValidatingFailure e) {
            e.printStackTrace();
            context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
            invalidUserCredentialsWithGrantFailures(context, user);
            return;
        }

        resetUserLoginFailures(context, user);
        context.success();
    }

    /**
     * Puts the credential data into the user-session note complex-admin-name, then updates the
     * first stored credential of this type or creates one. A user with no stored credential gets
     * newCredential as is. A user who already has one keeps that credential's id, and only its
     * data is replaced. Any later stored credentials of the same type are left alone.
     */
    public void apply(KeycloakSession session, ComplexAdminCredentialModel newCredential, UserModel user) {
        final AuthenticationSessionModel authSession = session.getContext().getAuthenticationSession();

        authSession.setUserSessionNote("complex-admin-name", newCredential.getCredentialData());

        Optional<CredentialModel> credentialOptional = user.credentialManager().getStoredCredentialsByTypeStream(
                getType(session)
        ).findFirst();

        if (credentialOptional.isPresent()) {
            logger.info(String.format("Credential Model %s", credentialOptional.get().getCredentialData()));
            CredentialModel credential = credentialOptional.get();
            // Overwriting the data on the stored model keeps its id, so the model built by
            // createFromModel refers to the existing credential when it is updated.
            credential.setCredentialData(newCredential.getCredentialData());
            ComplexAdminCredentialModel credentialModel = ComplexAdminCredentialModel.createFromModel(credential);

            user.credentialManager().updateStoredCredential(credentialModel);
            logger.info(String.format("Credential updated"));
        } else {
            user.credentialManager().createStoredCredential(newCredential);
        logger.info(String.format("Credential created"));
        }
    }

    @Override
    public boolean requiresUser() {
        // The flow must have identified a user before this runs, and authenticate still rejects a
        // null user.
        return true;
    }

    @Override
    public ComplexAdminCredentialProvider getCredentialProvider(KeycloakSession session) {
        // Looks up the credential provider registered as complex-admin. getType, which is used for
        // the event detail and the stored-credential lookup, resolves through this provider.
        return (ComplexAdminCredentialProvider)session.getProvider(CredentialProvider.class, "complex-admin");
    }
}
