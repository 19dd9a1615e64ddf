/*
 * Wraps a Keycloak stored credential of type "residence" whose credential data is a JSON string,
 * optionally paired with secret data. Constructors either copy identity fields for a stored row or
 * stamp the current time and set the data. createFromData and createFromModel are static entry
 * points for the string form and for converting a generic CredentialModel.
 */
package kr.co.valvinix.auth.residence.credentials;

import java.io.IOException;

import kr.co.valvinix.auth.residence.credentials.data.ResidenceCredentialOtpData;

import org.keycloak.common.util.Time;
import org.keycloak.credential.CredentialModel;
import org.keycloak.util.JsonSerialization;

public class ResidenceCredentialModel extends CredentialModel {

    public static final String TYPE = "residence";

    public ResidenceCredentialModel(String id, String userLabel, Long createdDate) {
        this.setId(id);
        this.setType(TYPE);
        this.setUserLabel(userLabel);
        this.setCreatedDate(createdDate);
    }


    /**
     * Serializes the OTP data to JSON as credential data; no secret data is set, and a
     * serialization failure surfaces as IOException.
     */
    public ResidenceCredentialModel(ResidenceCredentialOtpData credentialData)
            throws IOException {
        this.setType(TYPE);
        this.setCreatedDate(Time.currentTimeMillis());
        this.setCredentialData(JsonSerialization.writeValueAsString(credentialData));
    }

    public ResidenceCredentialModel(String credentialData) {
        this.setType(TYPE);
        this.setCreatedDate(Time.currentTimeMillis());
        this.setCredentialData(credentialData);
    }
    public ResidenceCredentialModel(String credentialData, String secretData) {
        this.setType(TYPE);
        this.setCreatedDate(Time.currentTimeMillis());
        this.setCredentialData(credentialData);
        this.setSecretData(secretData);
    }

    /**
     * Same as the single-string constructor, so the creation time is the current time and secret
     * data stays unset.
     */
    public static ResidenceCredentialModel createFromData(String credentialData) {
        return new ResidenceCredentialModel(credentialData);
    }

    public static ResidenceCredentialModel createFromModel(CredentialModel credentialModel) {
        // Copies id, label, created date and both data strings; the type is reset to TYPE.
        ResidenceCredentialModel credential = new ResidenceCredentialModel(credentialModel.getId(), credentialModel.getUserLabel(), credentialModel.getCreatedDate());
        credential.setCredentialData(credentialModel.getCredentialData());
        credential.setSecretData(credentialModel.getSecretData());

        return credential;
    }
}
