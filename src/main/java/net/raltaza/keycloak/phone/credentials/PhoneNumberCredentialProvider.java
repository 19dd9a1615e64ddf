package net.raltaza.keycloak.phone.credentials;

import org.jboss.logging.Logger;
import org.keycloak.common.util.Time;
import org.keycloak.credential.CredentialModel;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.credential.CredentialTypeMetadata;
import org.keycloak.credential.CredentialTypeMetadataContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class PhoneNumberCredentialProvider implements CredentialProvider<PhoneNumberCredentialModel> {
    private static final Logger logger = Logger.getLogger(PhoneNumberCredentialProvider.class);

    private final KeycloakSession session;

    public PhoneNumberCredentialProvider(KeycloakSession session) {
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
        return PhoneNumberCredentialModel.TYPE;
    }

    @Override
    public CredentialModel createCredential(RealmModel realm, UserModel user, PhoneNumberCredentialModel credential) {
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
    public PhoneNumberCredentialModel getCredentialFromModel(CredentialModel credentialModel) {
        return PhoneNumberCredentialModel.createFromModel(credentialModel);
    }

    @Override
    public CredentialTypeMetadata getCredentialTypeMetadata(CredentialTypeMetadataContext credentialTypeMetadataContext) {
        return CredentialTypeMetadata.builder().type(getType())
                .helpText("")
                .category(CredentialTypeMetadata.Category.TWO_FACTOR)
                .displayName(PhoneNumberCredentialModel.TYPE)
                .removeable(true)
                .build(session);
    }
}
