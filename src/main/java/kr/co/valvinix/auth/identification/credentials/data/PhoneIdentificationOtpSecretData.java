/*
 * Lombok value holder with getters and a builder for a phone number, its country code and a code.
 */
package kr.co.valvinix.auth.identification.credentials.data;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Builder
public class PhoneIdentificationOtpSecretData {

  private String phoneNumber;
  private String phoneCountryCode;
  private String code;
}
