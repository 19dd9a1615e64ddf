/*
 * Authenticates a direct-grant request from the bearer access token in its request header,
 * accepting it only when the token is active and belongs to a known user. If an earlier step
 * already chose a user, the token owner must be that same user; otherwise the flow fails as having
 * no user session.
 */
package kr.co.valvinix.auth.user.authenticators;

import net.raltaza.keycloak.phone.authenticators.BaseDirectGrantAuthenticator;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;

public class BearerTokenAuthentication extends BaseDirectGrantAuthenticator {

    public final static String PROVIDER_ID = "bearer-token";

    private static final Logger logger = Logger.getLogger(BearerTokenAuthentication.class);

    public BearerTokenAuthentication() {
        super(PROVIDER_ID, "[Dozn] Bearer token Validation",
                "Validates access token via request header");
    }

    @Override
    public void authenticate(AuthenticationFlowContext context) {

        AuthenticationManager.AuthResult authResult = new AppAuthManager.BearerTokenAuthenticator(context.getSession()).authenticate();
        // A null result means no usable bearer token; an inactive token falls through to the same
        // failure at the end.
        if (authResult != null && authResult.getToken().isActive()) {

            UserModel authUser = authResult.getUser();
            if (authUser == null) {
                invalidNotFoundUser(context);
                return;
            }

            // a user already set by a former authenticator must match the token owner
            if (context.getUser() != null && !context.getUser().getId().equals(authUser.getId())) {
                invalidNotFoundUserSession(context);
                return;
            }

            // Setting the user lets later steps that require one, such as consent or
            // deregistration, act on the token owner.
            context.setUser(authUser);
            context.success();
            return;
        }

        invalidNotFoundUserSession(context);
    }

    /**
     * False lets this step run before any user is known.
     */
    public boolean requiresUser() {
        return false;
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        return new AuthenticationExecutionModel.Requirement[]{
                AuthenticationExecutionModel.Requirement.REQUIRED
        };
    }
}
