package net.raltaza.keycloak.phone.credentials;

import org.keycloak.common.util.Time;
import org.keycloak.credential.CredentialModel;

/**
 * Keycloak credential of a phone number confirmed by an OTP; its data is the
 * PhoneNumberOtpCredentialData JSON.
 */
public class PhoneNumberCredentialModel extends CredentialModel {

  public static final String TYPE = "phone-number";

  public PhoneNumberCredentialModel(String id, String userLabel, Long createdDate) {
    setId(id);
    setType(TYPE);
    setUserLabel(userLabel);
    setCreatedDate(createdDate);
  }

  public PhoneNumberCredentialModel(String credentialData) {
    setType(TYPE);
    setCreatedDate(Time.currentTimeMillis());
    setCredentialData(credentialData);
  }

  public static PhoneNumberCredentialModel createFromData(String credentialData) {
    return new PhoneNumberCredentialModel(credentialData);
  }

  public static PhoneNumberCredentialModel createFromModel(CredentialModel credentialModel) {
    PhoneNumberCredentialModel credential = new PhoneNumberCredentialModel(credentialModel.getId(), credentialModel.getUserLabel(), credentialModel.getCreatedDate());
    credential.setCredentialData(credentialModel.getCredentialData());
    credential.setSecretData(credentialModel.getSecretData());
    return credential;
  }

  /**
   * The token code uri of a phone number: the bare number.
   */
  public static String getUri(String phoneNumber) {
    return getUri(phoneNumber, null);
  }

  /**
   * The token code uri of a phone number and a ticket, so that each ticket keeps its own code;
   * the bare number when there is no ticket.
   */
  public static String getUri(String phoneNumber, String ticket) {
    if (ticket == null) {
      return phoneNumber;
    }
    return String.format("%s?ticket=%s", phoneNumber, ticket);
  }
}
