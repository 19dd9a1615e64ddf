/*
 * Decides a conditional step in an authentication flow by checking the request's bearer access
 * token. The token is authenticated through the session and must be active and map to a user. When
 * the flow already has a current user, the token's user must also be that same user. Passing every
 * check yields true, and the configured "not" flag inverts every outcome.
 */
package kr.co.valvinix.auth.user.conditional;

import java.util.Map;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.authenticators.conditional.ConditionalAuthenticator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;

/**
 * Checks the access_token from the Authorization Bearer as part of the auth_flow
 */
public class ConditionalBearerToken implements ConditionalAuthenticator {

    static final ConditionalBearerToken SINGLETON = new ConditionalBearerToken();

    @Override
    public boolean matchCondition(AuthenticationFlowContext context) {
        Map<String,String> config = context.getAuthenticatorConfig().getConfig();
        // A missing "not" entry parses as false, so by default the condition is not inverted.
        boolean negateOutput = Boolean.parseBoolean(config.get("not"));

        AuthenticationManager.AuthResult authResult = new AppAuthManager.BearerTokenAuthenticator(context.getSession()).authenticate();

        if (authResult == null || !authResult.getToken().isActive()) {
            return negateOutput;
        }

        UserModel authUser = authResult.getUser();

        if (authUser == null) {
            return negateOutput;
        }

        // When the flow has not yet identified a user, any token user is accepted; with not=true
        // and a mismatched user id the method returns true.
        if (context.getUser() != null && !context.getUser().getId().equals(authUser.getId())) {
            return negateOutput;
        }

        return !negateOutput;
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
