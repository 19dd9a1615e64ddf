/*
 * Defines the stored credential model for the bank-account type, built either fresh from data or
 * as a copy of an existing generic CredentialModel; every constructor sets the type, and only the
 * data constructors stamp the current time.
 */
package kr.co.valvinix.auth.bankaccount.credentials;

import org.keycloak.common.util.Time;
import org.keycloak.credential.CredentialModel;

public class BankAccountCredentialModel extends CredentialModel {
  public static final String TYPE = "bank-account";

  /**
   * Used for copies; credential and secret data are left for the caller to set.
   */
  public BankAccountCredentialModel(String id, String userLabel, Long createdDate) {
    setId(id);
    setType(TYPE);
    setUserLabel(userLabel);
    setCreatedDate(createdDate);
  }

  public BankAccountCredentialModel(String credentialData) {
    setType(TYPE);
    setCreatedDate(Time.currentTimeMillis());
    setCredentialData(credentialData);
  }

  public BankAccountCredentialModel(String credentialData, String secretData) {
    setType(TYPE);
    setCreatedDate(Time.currentTimeMillis());
    setCredentialData(credentialData);
    setSecretData(secretData);
  }

  public static BankAccountCredentialModel createFromData(String credentialData) {
    return new BankAccountCredentialModel(credentialData);
  }

  /**
   * Keeps the source's id so updateStoredCredential targets the same stored credential, while the
   * type is always reset to bank-account.
   */
  public static BankAccountCredentialModel createFromModel(CredentialModel credentialModel) {
    BankAccountCredentialModel credential = new BankAccountCredentialModel(
        credentialModel.getId(),
        credentialModel.getUserLabel(),
        credentialModel.getCreatedDate()
    );

    credential.setCredentialData(credentialModel.getCredentialData());
    credential.setSecretData(credentialModel.getSecretData());

    return credential;
  }
}
