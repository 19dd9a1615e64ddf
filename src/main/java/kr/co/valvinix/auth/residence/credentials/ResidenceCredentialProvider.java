/*
 * Credential provider for the residence type. StoredCredentialProvider stores, counts and deletes
 * credentials under ResidenceCredentialModel.TYPE, and this class only rebuilds each stored
 * CredentialModel as a ResidenceCredentialModel.
 */
package kr.co.valvinix.auth.residence.credentials;

import net.raltaza.keycloak.phone.credentials.StoredCredentialProvider;

import org.keycloak.credential.CredentialModel;
import org.keycloak.models.KeycloakSession;

public class ResidenceCredentialProvider extends StoredCredentialProvider<ResidenceCredentialModel> {

    public ResidenceCredentialProvider(KeycloakSession session) {
        super(session, ResidenceCredentialModel.TYPE);
    }

    @Override
    public ResidenceCredentialModel getCredentialFromModel(CredentialModel credentialModel) {
        return ResidenceCredentialModel.createFromModel(credentialModel);
    }
}
