/*
 * Wraps a Keycloak stored credential of type TYPE for complex administrators, whose credential
 * data and secret data are JSON strings. The constructors either copy identity fields (id, label,
 * creation time) or stamp the current time and set the data, serializing the OTP data objects with
 * JsonSerialization. createFromModel rebuilds one from a generic CredentialModel so the provider
 * can hand stored rows back as this type, and getCredentialDataObject parses the credential data
 * back into ComplexAdminCredentialOtpData.
 */
package kr.co.valvinix.auth.residence.credentials;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import kr.co.valvinix.auth.residence.credentials.data.ComplexAdminCredentialOtpData;
import kr.co.valvinix.auth.residence.credentials.data.ComplexAdminSecretOtpData;

import org.keycloak.common.util.Time;
import org.keycloak.credential.CredentialModel;
import org.keycloak.util.JsonSerialization;

public class ComplexAdminCredentialModel extends CredentialModel {

    /**
     * Stored as the credential type; the provider's getType and supportsCredentialType compare
     * against this exact string.
     */
    public static final String TYPE = "complex-admin-name";
    
    /**
     * Used by createFromModel to carry over the identity of a row already stored; the data fields
     * are set afterwards.
     */
    public ComplexAdminCredentialModel(String id, String userLabel, Long createdDate) {
        this.setId(id);
        this.setType(TYPE);
        this.setUserLabel(userLabel);
        this.setCreatedDate(createdDate);
    }

    
    /**
     * Both objects are written as JSON; a serialization failure surfaces as IOException before the
     * model exists.
     */
    public ComplexAdminCredentialModel(ComplexAdminCredentialOtpData credentialData, ComplexAdminSecretOtpData secretData)
            throws IOException {
        this.setType(TYPE);
        this.setCreatedDate(Time.currentTimeMillis());

        this.setCredentialData(JsonSerialization.writeValueAsString(credentialData));
        this.setSecretData(JsonSerialization.writeValueAsString(secretData));
    }

    /**
     * Leaves secret data unset; only the credential data and the current time are filled.
     */
    public ComplexAdminCredentialModel(String credentialData) {
        this.setType(TYPE);
        this.setCreatedDate(Time.currentTimeMillis());
        this.setCredentialData(credentialData);
    }
    public ComplexAdminCredentialModel(String credentialData, String secretData) {
        this.setType(TYPE);
        this.setCreatedDate(Time.currentTimeMillis());
        this.setCredentialData(credentialData);
        this.setSecretData(secretData);
    }

    public static ComplexAdminCredentialModel createFromData(String credentialData) {
        return new ComplexAdminCredentialModel(credentialData);
    }

    public static ComplexAdminCredentialModel createFromModel(CredentialModel credentialModel) {
        // Copies id, label, created date and both data strings from the source; the type is set to
        // TYPE whatever the source held.
        ComplexAdminCredentialModel credential = new ComplexAdminCredentialModel(credentialModel.getId(), credentialModel.getUserLabel(), credentialModel.getCreatedDate());
        credential.setCredentialData(credentialModel.getCredentialData());
        credential.setSecretData(credentialModel.getSecretData());

        return credential;
    }

    public ComplexAdminCredentialOtpData getCredentialDataObject() {
        try {
            // On a JsonProcessingException the trace is printed and null is returned, so callers
            // must handle a null result.
            return ComplexAdminCredentialOtpData.valueOf(getCredentialData());
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return null;
    }
}
