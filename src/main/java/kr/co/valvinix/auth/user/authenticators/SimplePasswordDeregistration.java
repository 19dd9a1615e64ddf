/*
 * Closes a user's account in a direct-grant flow after checking the password sent with the
 * request. The user must already be set by an earlier step. After the password checks out, the
 * password credential is deleted, the username gets a time suffix, the registration and phone
 * attributes are cleared, the account is disabled, and its online and offline sessions are ended.
 * Each failure first marks the event as a delete-account error, then responds.
 */
package kr.co.valvinix.auth.user.authenticators;

import static kr.co.valvinix.auth.user.UserRegisteredAttributes.USER_ATTRIBUTES_DEREGISTERED_DATE;
import static kr.co.valvinix.auth.user.UserRegisteredAttributes.USER_ATTRIBUTES_PHONE_NUMBER;
import static kr.co.valvinix.auth.user.UserRegisteredAttributes.USER_ATTRIBUTES_PHONE_NUMBER_VERIFIED;
import static kr.co.valvinix.auth.user.UserRegisteredAttributes.USER_ATTRIBUTES_REGISTERED;
import static kr.co.valvinix.auth.user.authenticators.PasswordFormKeys.FORM_PASSWORD;

import java.time.Instant;
import java.util.Date;

import net.raltaza.keycloak.phone.authenticators.BaseDirectGrantAuthenticator;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.credential.CredentialModel;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.credential.PasswordCredentialProvider;
import org.keycloak.credential.PasswordCredentialProviderFactory;
import org.keycloak.events.Details;
import org.keycloak.events.EventType;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.managers.UserSessionManager;
import org.keycloak.services.validation.Validation;

public class SimplePasswordDeregistration extends BaseDirectGrantAuthenticator {

    public final static String PROVIDER_ID = "simple-password-deregister";

    private static final Logger logger = Logger.getLogger(SimplePasswordDeregistration.class);

    public SimplePasswordDeregistration() {
        super(PROVIDER_ID, "[Dozn] Simple password de-registration",
                "Deregister the six digit password supplied as a 'password' form parameter in direct grant request");
    }

    @Override
    public void authenticate(AuthenticationFlowContext context) {

        // The event is typed as account deletion up front so the outcome is reported under it;
        // each failure below switches it to DELETE_ACCOUNT_ERROR.
        context.getEvent().event(EventType.DELETE_ACCOUNT)
                .detail(Details.IDENTITY_PROVIDER, PROVIDER_ID)
                .detail(Details.CREDENTIAL_TYPE, FORM_PASSWORD);

        // in direct grant the password is supplied in the "password" parameter
        String password = retrieve(context, FORM_PASSWORD).orElse(null);
        // The password is checked before the user, so a request missing both reports the missing
        // parameter.
        if (Validation.isBlank(password)) {
            context.getEvent().event(EventType.DELETE_ACCOUNT_ERROR);
            invalidRequest(context, "Missing parameter: password");
            return;
        }

        // we expect that the username was entered in a former authenticator
        UserModel user = context.getUser();
        if (user == null) {
            context.getEvent().event(EventType.DELETE_ACCOUNT_ERROR);
            invalidNotFoundUser(context);
            return;
        }


        PasswordCredentialProvider credentialProvider = getCredentialProvider(context.getSession());

        // retrieve the current password credential which will be deleted
        CredentialModel oldCredential = credentialProvider.getPassword(context.getRealm(), context.getUser());
        // A user with no stored password gets the same invalid-credentials answer as one with a
        // wrong password.
        if (oldCredential == null) {
            context.getEvent().event(EventType.DELETE_ACCOUNT_ERROR);
            invalidUserCredentials(context, user);
            return;
        }

        // Validation happens before anything is changed, so a wrong password leaves the account
        // untouched.
        boolean valid = user.credentialManager().isValid(UserCredentialModel.password(password));
        if (!valid) {
            logger.info(String.format("Password de registration is not valid"));

            context.getEvent().event(EventType.DELETE_ACCOUNT_ERROR);
            invalidUserCredentials(context, user);
            return;
        }

        // now let's remove the supplied password and de-register the user
        if (!credentialProvider.deleteCredential(context.getRealm(), context.getUser(), oldCredential.getId())) {
            // If deletion reports failure nothing else has been changed yet, so the account stays
            // as it was.
            context.getEvent().event(EventType.DELETE_ACCOUNT_ERROR);
            invalidUserCredentials(context, user);
            return;
        }

        // now we suffix the username of the userprofile with a time-stamp to be able to let the same user re-register again
        Instant now = Instant.now();
        // E.g. username 01012345678 deregistered at epoch second N becomes
        // 01012345678-deregistered_N, freeing the original name for a new registration.
        user.setUsername(user.getUsername() + "-deregistered_" + now.getEpochSecond());
        // Stored as Date.toString text in the server's default time zone, not as an epoch value.
        user.setSingleAttribute(USER_ATTRIBUTES_DEREGISTERED_DATE, Date.from(now).toString());

        // Removing these attributes detaches the phone number and registration flag from the
        // renamed account.
        user.removeAttribute(USER_ATTRIBUTES_REGISTERED);
        user.removeAttribute(USER_ATTRIBUTES_PHONE_NUMBER);
        user.removeAttribute(USER_ATTRIBUTES_PHONE_NUMBER_VERIFIED);

        // The phone-number step refuses disabled users, so this account is rejected there even if
        // found by its new name.
        user.setEnabled(false);

        // invalidate all user session
        context.getSession().sessions().removeUserSessions(context.getRealm(), user);

        // if offline session exist, we will need to sign out the offline session
        UserSessionManager sessionManager = new UserSessionManager(context.getSession());
        // removeUserSessions above covers regular sessions; each offline one gets its own
        // back-channel logout here.
        sessionManager.findOfflineSessionsStream(context.getRealm(), user)
                .forEach(userSession -> AuthenticationManager.backchannelLogout(context.getSession(), userSession, true));

        // Success lets the flow continue with the user still set on the context, though the
        // account is now disabled.
        context.success();
    }

    public boolean requiresUser() {
        // The user must come from an earlier step, such as the phone-number or bearer-token step.
        return true;
    }


    public PasswordCredentialProvider getCredentialProvider(KeycloakSession session) {
        // Fetches the provider registered under the password factory id and casts it to
        // PasswordCredentialProvider, which authenticate needs for getPassword and
        // deleteCredential.
        return (PasswordCredentialProvider) session.getProvider(CredentialProvider.class, PasswordCredentialProviderFactory.PROVIDER_ID);
    }
}
