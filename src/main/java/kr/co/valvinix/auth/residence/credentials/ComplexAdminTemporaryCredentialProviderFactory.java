/*
 * Registers ComplexAdminTemporaryCredentialProvider with Keycloak, using the credential type
 * "complex-admin-temporary" itself as the provider id, and creates a fresh provider for each
 * session. Changing TYPE in ComplexAdminNameCredentialModel therefore also changes this id.
 */
package kr.co.valvinix.auth.residence.credentials;

import org.keycloak.credential.CredentialProvider;
import org.keycloak.credential.CredentialProviderFactory;
import org.keycloak.models.KeycloakSession;

public class ComplexAdminTemporaryCredentialProviderFactory implements CredentialProviderFactory<ComplexAdminTemporaryCredentialProvider> {
    public static final String PROVIDER_ID = ComplexAdminNameCredentialModel.TYPE;

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public CredentialProvider create(KeycloakSession session) {
        return new ComplexAdminTemporaryCredentialProvider(session);
    }
}
