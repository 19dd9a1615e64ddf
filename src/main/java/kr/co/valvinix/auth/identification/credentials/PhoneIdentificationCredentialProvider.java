package kr.co.valvinix.auth.identification.credentials;

import org.jboss.logging.Logger;
import org.keycloak.common.util.Time;
import org.keycloak.credential.CredentialModel;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.credential.CredentialTypeMetadata;
import org.keycloak.credential.CredentialTypeMetadataContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class PhoneIdentificationCredentialProvider implements CredentialProvider<PhoneIdentificationCredentialModel> {
    private static final Logger logger = Logger.getLogger(PhoneIdentificationCredentialProvider.class);

    private final KeycloakSession session;

    public PhoneIdentificationCredentialProvider(KeycloakSession session) {
        this.session = session;
    }

    public boolean supportsCredentialType(String credentialType) {
        return this.getType().equals(credentialType);
    }

    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        if (!supportsCredentialType(credentialType)) {
            return false;
        }

        return user.credentialManager().getStoredCredentialsByTypeStream(credentialType)
                .count() > 0L;
    }

    @Override
    public String getType() {
        return PhoneIdentificationCredentialModel.TYPE;
    }

    @Override
    public CredentialModel createCredential(RealmModel realm, UserModel user, PhoneIdentificationCredentialModel credential) {
        if (credential.getCreatedDate() == null) {
            credential.setCreatedDate(Time.currentTimeMillis());
        }

        logger.info(String.format("Credential create"));
        return user.credentialManager().createStoredCredential(credential);
    }

    @Override
    public boolean deleteCredential(RealmModel realm, UserModel user, String credentialId) {
        return user.credentialManager().removeStoredCredentialById(credentialId);
    }

    @Override
    public PhoneIdentificationCredentialModel getCredentialFromModel(CredentialModel credentialModel) {
        return PhoneIdentificationCredentialModel.createFromModel(credentialModel);
    }

    /**
     * The user's first phone-identification credential, or null when there is none.
     */
    public PhoneIdentificationCredentialModel getCredential(RealmModel realm, UserModel user) {
        return user.credentialManager().getStoredCredentialsByTypeStream(getType())
                .findFirst()
                .map(this::getCredentialFromModel)
                .orElse(null);
    }

    @Override
    public CredentialTypeMetadata getCredentialTypeMetadata(CredentialTypeMetadataContext credentialTypeMetadataContext) {
        return CredentialTypeMetadata.builder().type(getType())
                .helpText("")
                .category(CredentialTypeMetadata.Category.TWO_FACTOR)
                .displayName(PhoneIdentificationCredentialModel.TYPE)
                .removeable(true)
                .build(session);
    }
}
