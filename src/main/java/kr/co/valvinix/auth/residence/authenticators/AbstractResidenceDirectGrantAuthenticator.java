/*
 * Base for direct-grant authenticators that validate against the "residence" credential provider.
 * Subclasses pass their id, display type and help text up to the phone base authenticator. apply
 * first records a new credential's data as a "residence" user-session note. It then either
 * overwrites the data of the user's first stored credential of the provider type or, when there is
 * none, stores the new credential.
 */
package kr.co.valvinix.auth.residence.authenticators;

import java.util.Optional;

import kr.co.valvinix.auth.residence.credentials.ResidenceCredentialModel;
import kr.co.valvinix.auth.residence.credentials.ResidenceCredentialProvider;

import net.raltaza.keycloak.phone.authenticators.BaseDirectGrantAuthenticator;

import org.jboss.logging.Logger;
import org.keycloak.authentication.CredentialValidator;
import org.keycloak.credential.CredentialModel;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.sessions.AuthenticationSessionModel;

public abstract class AbstractResidenceDirectGrantAuthenticator extends BaseDirectGrantAuthenticator implements CredentialValidator<ResidenceCredentialProvider> {

    protected static final Logger logger = Logger.getLogger(ResidenceDirectValidation.class);

    public AbstractResidenceDirectGrantAuthenticator(String id, String displayType, String helpText) {
        super(id, displayType, helpText);
    }

    /**
     * Needs an authentication session in the session context; the note is set before storage, so
     * it is already written if a later storage call throws.
     */
    public void apply(KeycloakSession session, CredentialModel newCredential, UserModel user) {
        AuthenticationSessionModel authSession = session.getContext().getAuthenticationSession();
        authSession.setUserSessionNote("residence", newCredential.getCredentialData());

        // store credentials
        Optional<CredentialModel> credentialOptional = user.credentialManager()
                .getStoredCredentialsByTypeStream(getType(session))
                .findFirst();
        // Only the first stored credential of this type is touched, so a user keeps one such
        // credential record instead of gaining another on each login.
        if(credentialOptional.isPresent()) {
            logger.info(String.format("credential model %s", credentialOptional.get().getCredentialData()));
            CredentialModel credential = credentialOptional.get();
            // Only the data is copied from newCredential; the stored credential's other fields are
            // left as they were.
            credential.setCredentialData(newCredential.getCredentialData());
            ResidenceCredentialModel credentialModel = ResidenceCredentialModel.createFromModel(credential);
            user.credentialManager().updateStoredCredential(credentialModel);
            logger.info(String.format("credential updated"));
        } else {
            user.credentialManager().createStoredCredential(newCredential);
            logger.info(String.format("credential added"));
        }
    }

    @Override
    public ResidenceCredentialProvider getCredentialProvider(KeycloakSession session) {
        // Looked up under the provider id "residence"; a provider of another class registered
        // there makes this cast throw ClassCastException.
        return (ResidenceCredentialProvider)session.getProvider(CredentialProvider.class, "residence");
    }
}
