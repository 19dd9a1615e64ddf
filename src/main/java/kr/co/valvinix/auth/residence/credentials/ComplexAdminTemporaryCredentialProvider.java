/*
 * Checks a temporary complex-admin login by comparing the supplied name with the user's first name
 * and confirming the user may administer the supplied complex code. On success it records the
 * complex code and name as the user's credential of type "complex-admin-temporary". isValid builds
 * the data objects and calls upsertCredential, which overwrites the first stored credential of
 * that type or creates one through createCredential. The type string from
 * ComplexAdminNameCredentialModel drives supportsCredentialType, isConfiguredFor, the metadata and
 * the factory id.
 */
package kr.co.valvinix.auth.residence.credentials;

import java.io.IOException;
import java.util.Optional;

import kr.co.valvinix.auth.residence.UserComplexAdminAttributes;
import kr.co.valvinix.auth.residence.credentials.data.ComplexAdminNameCredentialData;
import kr.co.valvinix.auth.residence.credentials.data.ComplexAdminNameSecretData;

import org.jboss.logging.Logger;
import org.keycloak.common.util.Time;
import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.credential.CredentialModel;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.credential.CredentialTypeMetadata;
import org.keycloak.credential.CredentialTypeMetadataContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class ComplexAdminTemporaryCredentialProvider implements CredentialProvider<ComplexAdminNameCredentialModel>, CredentialInputValidator {
    private static final Logger logger = Logger.getLogger(ComplexAdminTemporaryCredentialProvider.class);
    /**
     * Held only for building credential type metadata.
     */
    private final KeycloakSession session;

    public ComplexAdminTemporaryCredentialProvider(KeycloakSession session) {
        this.session = session;
    }

    @Override
    public boolean supportsCredentialType(String credentialType) {
        return this.getType().equals(credentialType);
    }

    @Override
    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        // Any other type is rejected before storage is queried.
        if (!supportsCredentialType(credentialType))
            return false;

        return user.credentialManager().getStoredCredentialsByTypeStream(credentialType).count() > 0L;
    }

    @Override
    public boolean isValid(RealmModel realm, UserModel user, CredentialInput input) {
        // The input must be a ComplexAdminNameCredentialInputModel; any other CredentialInput
        // makes this cast throw ClassCastException.
        ComplexAdminNameCredentialInputModel credentialInput = (ComplexAdminNameCredentialInputModel) input;
        // The checks short-circuit in order, so a null user or null first name fails without
        // calling UserComplexAdminAttributes; the name comparison ignores case, e.g. first name
        // "abc" matches input "ABC".
        boolean valid = user != null
                && user.getFirstName() != null
                && user.getFirstName().equalsIgnoreCase(credentialInput.getChallengeResponse())
                && UserComplexAdminAttributes.hasAdminableComplexCodes(user, credentialInput.getComplexCode());

        if (valid) {
            // The complex code goes into credential data and the name into secret data; getName
            // returns the same value as the challenge response.
            ComplexAdminNameCredentialData credentialData = ComplexAdminNameCredentialData
                    .builder()
                    .complexCode(credentialInput.getComplexCode())
                    .build();
            ComplexAdminNameSecretData secretData = ComplexAdminNameSecretData.builder()
                    .name(credentialInput.getName())
                    .build();

            // A serialization failure prints the trace and reports the input as invalid even
            // though the checks passed.
            try {
                upsertCredential(realm, user, new ComplexAdminNameCredentialModel(credentialData, secretData));
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        // Failed checks store nothing.
        return false;
    }

    @Override
    public String getType() {
        return ComplexAdminNameCredentialModel.TYPE;
    }

    public CredentialModel upsertCredential(RealmModel realm, UserModel user, ComplexAdminNameCredentialModel credential) {
        // Only the first stored credential of this type is reused; any later ones stay as they
        // are.
        Optional<CredentialModel> existOptional = user.credentialManager().getStoredCredentialsByTypeStream(getType()).findFirst();
        if (existOptional.isPresent()) {
            logger.info(String.format("Credential Model %s", existOptional.get().getCredentialData()));
            CredentialModel exist = existOptional.get();
            // Both credential and secret data are overwritten, so the newest complex code and name
            // replace the old ones while id, label and created date remain.
            exist.setCredentialData(credential.getCredentialData());
            exist.setSecretData(credential.getSecretData());

            logger.info(String.format("Credential update"));
            // The converted model keeps the existing id, which updateStoredCredential uses to
            // locate the row.
            ComplexAdminNameCredentialModel update = ComplexAdminNameCredentialModel.createFromModel(exist);
            user.credentialManager().updateStoredCredential(update);
            logger.info(String.format("Credential updated"));

            // Returns the edited generic model rather than the copy sent to storage.
            return exist;
        }

        return this.createCredential(realm, user, credential);
    }

    @Override
    public CredentialModel createCredential(RealmModel realm, UserModel user, ComplexAdminNameCredentialModel credential) {
        // A creation time already set by the model constructor is kept; only a null one is filled.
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
    public ComplexAdminNameCredentialModel getCredentialFromModel(CredentialModel credentialModel) {
        return ComplexAdminNameCredentialModel.createFromModel(credentialModel);
    }

    @Override
    public CredentialTypeMetadata getCredentialTypeMetadata(CredentialTypeMetadataContext credentialTypeMetadataContext) {
        // Display name and create action both reuse the type string.
        return CredentialTypeMetadata.builder().type(getType())
                .helpText("")
                .category(CredentialTypeMetadata.Category.TWO_FACTOR)
                .displayName(ComplexAdminNameCredentialModel.TYPE)
                .createAction(ComplexAdminNameCredentialModel.TYPE)
                .removeable(true)
                .build(session);
    }
}
