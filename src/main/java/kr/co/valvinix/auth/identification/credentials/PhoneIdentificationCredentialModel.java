/*
 * Keycloak credential model whose type is always fixed to "phone-identification". One constructor
 * rebuilds a stored credential from its id, label and creation date. Two others wrap new data
 * strings and stamp them with the current time. createFromModel turns a generic CredentialModel
 * into this type by copying its id, label, date, credential data and secret data.
 */
package kr.co.valvinix.auth.identification.credentials;

import org.keycloak.common.util.Time;
import org.keycloak.credential.CredentialModel;

public class PhoneIdentificationCredentialModel extends CredentialModel {

  public static final String TYPE = "phone-identification";

  public PhoneIdentificationCredentialModel(String id, String userLabel, Long createdDate) {
    setId(id);
    setType(TYPE);
    setUserLabel(userLabel);
    setCreatedDate(createdDate);
  }

  /**
   * No id or user label is set here, so both stay unset until something else assigns them.
   */
  public PhoneIdentificationCredentialModel(String credentialData) {
    setType(TYPE);
    setCreatedDate(Time.currentTimeMillis());
    setCredentialData(credentialData);
  }

  public PhoneIdentificationCredentialModel(String credentialData, String secretData) {
    setType(TYPE);
    setCreatedDate(Time.currentTimeMillis());
    setCredentialData(credentialData);
    setSecretData(secretData);
  }

  public static PhoneIdentificationCredentialModel createFromData(String credentialData) {
    return new PhoneIdentificationCredentialModel(credentialData);
  }

  /**
   * The copy keeps the source's created date rather than stamping a new one.
   */
  public static PhoneIdentificationCredentialModel createFromModel(CredentialModel credentialModel) {
    PhoneIdentificationCredentialModel credential = new PhoneIdentificationCredentialModel(credentialModel.getId(), credentialModel.getUserLabel(), credentialModel.getCreatedDate());
    credential.setCredentialData(credentialModel.getCredentialData());
    credential.setSecretData(credentialModel.getSecretData());
    return credential;
  }
}
