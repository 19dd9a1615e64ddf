/*
 * Form field names for the phone number, its country code and the one-time code.
 */
package net.raltaza.keycloak.phone.authenticators;

public interface PhoneNumberFormKeys {
  String FORM_PHONE_NUMBER = "phoneNumber";
  String FORM_PHONE_COUNTRY_CODE = "phoneCountryCode";
  String FORM_OTP_CODE = "code";
}
