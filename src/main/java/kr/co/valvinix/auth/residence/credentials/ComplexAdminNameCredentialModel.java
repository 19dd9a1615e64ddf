/*
 * Wraps a Keycloak stored credential of type "complex-admin-temporary" whose credential data and
 * secret data are JSON forms of ComplexAdminNameCredentialData and ComplexAdminNameSecretData. New
 * instances stamp the current time and serialize the data objects. createFromModel copies a stored
 * generic row into this type, and the two get...Object methods parse the JSON back, returning null
 * when the field is unset.
 */
package kr.co.valvinix.auth.residence.credentials;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import kr.co.valvinix.auth.residence.credentials.data.ComplexAdminNameCredentialData;
import kr.co.valvinix.auth.residence.credentials.data.ComplexAdminNameSecretData;
import kr.co.valvinix.auth.residence.credentials.data.EmptySecretData;

import org.keycloak.common.util.Time;
import org.keycloak.credential.CredentialModel;
import org.keycloak.util.JsonSerialization;

public class ComplexAdminNameCredentialModel extends CredentialModel {
    public static final String TYPE = "complex-admin-temporary";

    /**
     * Used by createFromModel to keep the stored row's identity.
     */
    public ComplexAdminNameCredentialModel(String id, String userLabel, Long createdDate) {
        this.setId(id);
        this.setType(TYPE);
        this.setUserLabel(userLabel);
        this.setCreatedDate(createdDate);
    }

    public ComplexAdminNameCredentialModel(ComplexAdminNameCredentialData credentialData)
            throws IOException {
        this.setType(TYPE);
        this.setCreatedDate(Time.currentTimeMillis());
        this.setCredentialData(JsonSerialization.writeValueAsString(credentialData));
        // With no secret supplied, secret data is still set to the JSON of an EmptySecretData
        // object rather than left null.
        this.setSecretData(JsonSerialization.writeValueAsString(new EmptySecretData()));
    }

    public ComplexAdminNameCredentialModel(ComplexAdminNameCredentialData credentialData, ComplexAdminNameSecretData secretData)
            throws IOException {
        this.setType(TYPE);
        this.setCreatedDate(Time.currentTimeMillis());

        this.setCredentialData(JsonSerialization.writeValueAsString(credentialData));
        this.setSecretData(JsonSerialization.writeValueAsString(secretData));
    }

    public static ComplexAdminNameCredentialModel createFromModel(CredentialModel credentialModel) {
        // Copies id, label, created date and both data strings; the type is always reset to TYPE.
        ComplexAdminNameCredentialModel credential = new ComplexAdminNameCredentialModel(credentialModel.getId(), credentialModel.getUserLabel(), credentialModel.getCreatedDate());
        credential.setCredentialData(credentialModel.getCredentialData());
        credential.setSecretData(credentialModel.getSecretData());

        return credential;
    }

    public ComplexAdminNameCredentialData getCredentialDataObject() throws JsonProcessingException {
        // Null data yields null; malformed JSON propagates JsonProcessingException to the caller.
        return getCredentialData() != null ? ComplexAdminNameCredentialData.valueOf(getCredentialData()) : null;
    }

    public ComplexAdminNameSecretData getSecretDataObject() throws JsonProcessingException {
        // Same rule as the credential data: null gives null, and bad JSON throws.
        return getSecretData() != null ? ComplexAdminNameSecretData.valueOf(getSecretData()) : null;
    }
}
