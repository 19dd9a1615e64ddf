/*
 * Registers the residence credential provider with Keycloak under the id "residence", the same
 * string as ResidenceCredentialModel.TYPE, and builds a new ResidenceCredentialProvider for each
 * session passed to create.
 */
package kr.co.valvinix.auth.residence.credentials;

import org.keycloak.credential.CredentialProvider;
import org.keycloak.credential.CredentialProviderFactory;
import org.keycloak.models.KeycloakSession;

public class ResidenceCredentialProviderFactory implements CredentialProviderFactory<ResidenceCredentialProvider> {
    public static final String PROVIDER_ID = "residence";

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public CredentialProvider create(KeycloakSession session) {
        return new ResidenceCredentialProvider(session);
    }
}
