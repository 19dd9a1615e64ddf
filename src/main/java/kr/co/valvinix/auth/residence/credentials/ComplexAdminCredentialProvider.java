/*
 * Validates complex-administrator input for a user by delegating to APTComplexAdminVerifier and,
 * on success, stores or refreshes the user's credential of type ComplexAdminCredentialModel.TYPE
 * through the user's credential manager. isValid calls upsertCredential, which updates the first
 * stored credential of that type if one exists and otherwise falls through to createCredential.
 * isConfiguredFor and supportsCredentialType key on the same type string, and
 * getCredentialTypeMetadata describes the credential to Keycloak as a removable two-factor entry.
 */
package kr.co.valvinix.auth.residence.credentials;

import java.util.Optional;

import kr.co.valvinix.auth.residence.integrated.APTComplexAdminVerifier;

import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;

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

public class ComplexAdminCredentialProvider implements CredentialProvider<ComplexAdminCredentialModel>, CredentialInputValidator {
    private static final Logger logger = Logger.getLogger(ComplexAdminCredentialProvider.class);

    /**
     * Kept only to build the credential type metadata.
     */
    private final KeycloakSession session;

    public ComplexAdminCredentialProvider(KeycloakSession session) {
        this.session = session;
    }

    @Override
    public boolean supportsCredentialType(String credentialType) {
        return this.getType().equals(credentialType);
    }

    @Override
    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        // An unsupported type returns false without querying storage.
        if (!supportsCredentialType(credentialType)) {
            return false;
        }

        // Configured means at least one stored credential of this type exists.
        return user.credentialManager().getStoredCredentialsByTypeStream(credentialType)
                .count() > 0L;
    }

    @Override
    public boolean isValid(RealmModel realm, UserModel user, CredentialInput input) {
        // A new verifier is made per call; only the username and the challenge response are passed
        // to it, so stored credentials are not consulted here.
        APTComplexAdminVerifier verifier = new APTComplexAdminVerifier();
        ComplexAdminCredentialModel credential;
        try {
            // A null result and a ValidatingFailure both count as invalid, and nothing is stored
            // in either case.
            if ((credential = verifier.verify(user.getUsername(), input.getChallengeResponse())) == null)
                return false;
        } catch (ValidatingFailure e) {
            e.printStackTrace();
            return false;
        }

        // After a successful check the verifier's returned model is written to storage before true
        // is returned.
        this.upsertCredential(realm, user, credential);
        return true;
    }

    @Override
    public String getType() {
        return ComplexAdminCredentialModel.TYPE;
    }

    public CredentialModel upsertCredential(RealmModel realm, UserModel user, ComplexAdminCredentialModel credential) {
        // findFirst takes only the first stored credential of this type; any others stay as they
        // are.
        Optional<CredentialModel> existOptional = user.credentialManager().getStoredCredentialsByTypeStream(getType()).findFirst();
        if (existOptional.isPresent()) {
            logger.info(String.format("Credential Model %s", existOptional.get().getCredentialData()));
            CredentialModel exist = existOptional.get();
            // Only the credential data is replaced; the stored secret data, id, label and created
            // date are kept.
            exist.setCredentialData(credential.getCredentialData());

            logger.info(String.format("Credential update"));
            // The converted model carries the existing id, which updateStoredCredential uses to
            // find the stored row.
            ComplexAdminCredentialModel update = ComplexAdminCredentialModel.createFromModel(exist);
            user.credentialManager().updateStoredCredential(update);
            logger.info(String.format("Credential updated"));

            // Returns the generic model that was edited, not the converted copy sent to storage.
            return exist;
        }

        return this.createCredential(realm, user, credential);
    }

    @Override
    public CredentialModel createCredential(RealmModel realm, UserModel user, ComplexAdminCredentialModel credential) {
        // Fills in the creation time only when the caller left it null.
        if (credential.getCreatedDate() == null) {
            credential.setCreatedDate(Time.currentTimeMillis());
        }

        logger.info(String.format("Credential create"));
        return user.credentialManager().createStoredCredential(credential);
    }

    @Override
    public boolean deleteCredential(RealmModel realm, UserModel user, String credentialId) {
        // Removal is by id alone; the result reports whether the credential manager removed
        // anything.
        return user.credentialManager().removeStoredCredentialById(credentialId);
    }

    @Override
    public ComplexAdminCredentialModel getCredentialFromModel(CredentialModel credentialModel) {
        return ComplexAdminCredentialModel.createFromModel(credentialModel);
    }

    @Override
    public CredentialTypeMetadata getCredentialTypeMetadata(CredentialTypeMetadataContext credentialTypeMetadataContext) {
        // Display name and create action are fixed strings, independent of TYPE.
        return CredentialTypeMetadata.builder().type(getType())
                .helpText("")
                .category(CredentialTypeMetadata.Category.TWO_FACTOR)
                .displayName("complex-admin")
                .createAction("phone-identification-otp")
                .removeable(true)
                .build(session);
    }
}
