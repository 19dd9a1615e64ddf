/*
 * Each subclass passes its credential type to the constructor, and every later call compares
 * against or filters by that type. Keycloak asks supportsCredentialType and isConfiguredFor
 * whether a user holds one. createCredential stamps a creation time if none is set, then stores
 * through the user's credential manager. deleteCredential removes by id. getCredentialTypeMetadata
 * lists the type as a removable two-factor credential.
 */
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

/**
 * Credential provider of one type whose credentials are only stored, created and deleted here; the
 * authenticators check them. Subclasses turn a stored model into their own model.
 */
public abstract class StoredCredentialProvider<T extends CredentialModel> implements CredentialProvider<T> {
    /**
     * getClass() gives the runtime subclass, so log lines carry the concrete provider's name
     * rather than this base class.
     */
    private final Logger logger = Logger.getLogger(getClass());

    private final KeycloakSession session;
    private final String type;

    protected StoredCredentialProvider(KeycloakSession session, String type) {
        this.session = session;
        this.type = type;
    }

    public boolean supportsCredentialType(String credentialType) {
        // Uses equals on the provider's own type, so a null credentialType simply yields false.
        return this.getType().equals(credentialType);
    }

    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        // A type this provider does not handle answers false without querying the user's
        // credentials.
        if (!supportsCredentialType(credentialType)) {
            return false;
        }

        // Any count above zero means configured, so one credential or several duplicates give the
        // same true.
        return user.credentialManager().getStoredCredentialsByTypeStream(credentialType)
                .count() > 0L;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public CredentialModel createCredential(RealmModel realm, UserModel user, T credential) {
        // A creation time the caller already set, such as the one the data constructor of
        // PhoneNumberCredentialModel stamps, is kept. Only a missing one is replaced with the
        // current time in milliseconds.
        if (credential.getCreatedDate() == null) {
            credential.setCreatedDate(Time.currentTimeMillis());
        }

        logger.info(String.format("Credential create"));
        return user.credentialManager().createStoredCredential(credential);
    }

    @Override
    public boolean deleteCredential(RealmModel realm, UserModel user, String credentialId) {
        // Only the id is passed on; the credential's type is not checked against this provider's
        // type before removal.
        return user.credentialManager().removeStoredCredentialById(credentialId);
    }

    @Override
    public CredentialTypeMetadata getCredentialTypeMetadata(CredentialTypeMetadataContext credentialTypeMetadataContext) {
        // The display name is the raw type string, for example "phone-number", and the help text
        // is empty. removeable(true) marks the credential as one the user may delete.
        return CredentialTypeMetadata.builder().type(getType())
                .helpText("")
                .category(CredentialTypeMetadata.Category.TWO_FACTOR)
                .displayName(getType())
                .removeable(true)
                .build(session);
    }
}
