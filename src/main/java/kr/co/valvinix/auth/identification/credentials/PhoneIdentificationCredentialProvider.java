/*
 * Credential provider for the phone-identification type. Storing, counting and deleting come from
 * StoredCredentialProvider under PhoneIdentificationCredentialModel.TYPE. On top of that,
 * getCredential gives callers a direct lookup of a user's credential, already converted to the
 * subclass model.
 */
package kr.co.valvinix.auth.identification.credentials;

import net.raltaza.keycloak.phone.credentials.StoredCredentialProvider;

import org.keycloak.credential.CredentialModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class PhoneIdentificationCredentialProvider extends StoredCredentialProvider<PhoneIdentificationCredentialModel> {

    public PhoneIdentificationCredentialProvider(KeycloakSession session) {
        super(session, PhoneIdentificationCredentialModel.TYPE);
    }

    @Override
    public PhoneIdentificationCredentialModel getCredentialFromModel(CredentialModel credentialModel) {
        return PhoneIdentificationCredentialModel.createFromModel(credentialModel);
    }

    /**
     * The user's first phone-identification credential, or null when there is none.
     */
    public PhoneIdentificationCredentialModel getCredential(RealmModel realm, UserModel user) {
        // Filters by getType(), the type passed to the constructor. Only the first stored match is
        // converted through getCredentialFromModel, so when several exist the rest are ignored; an
        // empty stream ends in null rather than an exception.
        return user.credentialManager().getStoredCredentialsByTypeStream(getType())
                .findFirst()
                .map(this::getCredentialFromModel)
                .orElse(null);
    }
}
