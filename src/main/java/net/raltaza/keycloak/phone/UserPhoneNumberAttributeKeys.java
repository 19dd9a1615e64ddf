/*
 * Names of the user attributes that hold a phone number and its verified flag.
 */
package net.raltaza.keycloak.phone;

public interface UserPhoneNumberAttributeKeys {
  String USER_ATTRIBUTES_PHONE_NUMBER = "phoneNumber";
  String USER_ATTRIBUTES_PHONE_NUMBER_VERIFIED = "phoneNumberVerified";
}
