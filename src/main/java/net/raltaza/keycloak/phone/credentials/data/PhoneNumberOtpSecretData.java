/*
 * Request body for OTP validation: the phone number and country code, plus the code the user
 * entered.
 */
package net.raltaza.keycloak.phone.credentials.data;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
public class PhoneNumberOtpSecretData {
    private String phoneNumber;
    private String phoneCountryCode;
    private String code;
}
