/*
 * Credential provider for the "phone-number" type. StoredCredentialProvider does storing, counting
 * and deletion, and this class only rebuilds stored models as PhoneNumberCredentialModel.
 */
package net.raltaza.keycloak.phone.credentials;

import org.keycloak.credential.CredentialModel;
import org.keycloak.models.KeycloakSession;

public class PhoneNumberCredentialProvider extends StoredCredentialProvider<PhoneNumberCredentialModel> {

    public PhoneNumberCredentialProvider(KeycloakSession session) {
        super(session, PhoneNumberCredentialModel.TYPE);
    }

    @Override
    public PhoneNumberCredentialModel getCredentialFromModel(CredentialModel credentialModel) {
        return PhoneNumberCredentialModel.createFromModel(credentialModel);
    }
}
