/*
 * Tries to reuse an existing login from the identity cookie. With no cookie session, the step is
 * only marked attempted. With one, the user and session are accepted only when three conditions
 * hold: the login protocol does not demand re-authentication, the requested level of
 * authentication is no higher than the level reached earlier, and the cookie user's verified phone
 * number matches the phoneNumber query parameter. In every other cookie case, the cookie's user
 * session is removed, the context is detached from it, and the step is marked attempted so later
 * authenticators run.
 */
package kr.co.valvinix.auth.residence.authenticators;

import javax.ws.rs.core.MultivaluedMap;

import net.raltaza.keycloak.phone.UserPhoneNumberAttributes;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.authenticators.util.AcrStore;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.protocol.LoginProtocol;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.validation.Validation;
import org.keycloak.sessions.AuthenticationSessionModel;

public class CookieRefreshForm implements Authenticator {

    protected static final Logger logger = Logger.getLogger(CookieRefreshForm.class);


    @Override
    @SuppressWarnings("deprecation")
    public void authenticate(AuthenticationFlowContext context) {
        // A null result means no usable identity-cookie session exists, so nothing is accepted or
        // removed.
        AuthenticationManager.AuthResult authResult = AuthenticationManager.authenticateIdentityCookie(context.getSession(), context.getRealm(), true);
        if (authResult == null) {
            context.attempted();
        } else {
            AuthenticationSessionModel authSession = context.getAuthenticationSession();

            // The cookie session's level map is copied into the authentication session first,
            // because the AcrStore reads below take previously reached levels from there.
            authSession.setAuthNote("loa-map", authResult.getSession().getNote("loa-map"));

            AcrStore acrStore = new AcrStore(authSession);
            final UserModel authUser = authResult.getUser();
            final UserSessionModel userSession = authResult.getSession();

            LoginProtocol protocol = context.getSession()
                    .getProvider(LoginProtocol.class, authSession.getProtocol());
            if (protocol.requireReauthentication(userSession, authSession)) {
                logger.info("Full re-authentication, so we start with no loa");
                // Level -1 credits no level to this request, and control then falls through to the
                // session removal below.
                acrStore.setLevelAuthenticatedToCurrentRequest(-1);
            } else {
                final int previouslyAuthenticatedLevel = acrStore.getHighestAuthenticatedLevelFromPreviousAuthentication();
                final int requestedLevel = acrStore.getRequestedLevelOfAuthentication();

                // For example, requested level 2 with level 1 reached earlier records level 1 and
                // falls through to removal. Requested level 1 with level 2 reached earlier goes on
                // to the phone-number check.
                if (requestedLevel > previouslyAuthenticatedLevel) {
                    logger.info("The cookie alone is not enough and other authentications must follow");
                    acrStore.setLevelAuthenticatedToCurrentRequest(previouslyAuthenticatedLevel);
                } else { // required level is within reach

                    final String phoneNumber = UserPhoneNumberAttributes.getVerifiedPhoneNumber(authUser);
                    MultivaluedMap<String, String> inputData = context.getUriInfo().getQueryParameters();

                    // The cookie is only accepted for the same verified phone number as requested
                    final String phoneNumberAsUsername = inputData.getFirst("phoneNumber");
                    // The blank checks come first, so contentEquals is never called on a null
                    // number and a missing parameter never matches.
                    if (!Validation.isBlank(phoneNumber) &&
                            !Validation.isBlank(phoneNumberAsUsername) &&
                            phoneNumber.contentEquals(phoneNumberAsUsername)) {

                        logger.info("Cookie only authentication");
                        acrStore.setLevelAuthenticatedToCurrentRequest(previouslyAuthenticatedLevel);
                        // Records in the authentication session that this login was satisfied by
                        // the cookie.
                        authSession.setAuthNote("SSO_AUTH", "true");
                        context.setUser(authResult.getUser());
                        context.attachUserSession(userSession);
                        context.success();

                        return;
                    }
                }

            }

            // Otherwise drop the existing session and let the other authenticators continue
            logger.info("logout start");
            logger.info("logout end");
            // Both the online and the offline session are removed. The context is then detached
            // from them so later authenticators start with no user.
            // The online removal is also committed at once in its own transaction: the session of
            // this login takes the same id (the root authentication session's), and a creation
            // under an id removed in the same transaction would keep the removed session.
            final String realmId = context.getRealm().getId();
            // The realm id is captured as a string because the separate transaction loads its own
            // realm. A session that is already gone there is skipped.
            KeycloakModelUtils.runJobInTransaction(context.getSession().getKeycloakSessionFactory(), session -> {
                RealmModel realm = session.realms().getRealm(realmId);
                UserSessionModel removed = session.sessions().getUserSession(realm, userSession.getId());
                if (removed != null) {
                    session.sessions().removeUserSession(realm, removed);
                }
            });
            context.getSession().sessions().removeUserSession(context.getRealm(), userSession);
            context.getSession().sessions().removeOfflineUserSession(context.getRealm(), userSession);

            context.attachUserSession(null);
            context.clearUser();


            // attempted, unlike a failure, lets the flow go on to the next authenticator.
            context.attempted();
        }
    }

    /**
     * This step shows no form, so there is no action to handle.
     */
    @Override
    public void action(AuthenticationFlowContext context) {

    }

    @Override
    public boolean requiresUser() {
        // No user is needed beforehand; on success the user comes from the cookie.
        return false;
    }

    @Override
    public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
        // Reported as configured for every user, so no per-user setup is needed.
        return true;
    }

    @Override
    public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {

    }

    @Override
    public void close() {

    }
}
