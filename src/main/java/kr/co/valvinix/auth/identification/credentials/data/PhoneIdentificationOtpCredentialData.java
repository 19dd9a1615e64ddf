/*
 * Phone-identification details carried in a credential's data string, with Lombok supplying
 * getters and a builder. valueOf parses that JSON back into this class.
 */
package kr.co.valvinix.auth.identification.credentials.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Builder
public class PhoneIdentificationOtpCredentialData {

  private String phoneNumber;
  private String phoneCountryCode;
  private String mobileNetworkOperator;
  private Boolean isVirtual;
  private String subscriberName;
  private String nationalIdentificationNumber;

  /**
   * Properties the class lacks are ignored rather than rejected. Malformed JSON raises
   * JsonProcessingException, and absent fields stay null. A new ObjectMapper is built on every
   * call.
   */
  public static PhoneIdentificationOtpCredentialData valueOf(String data) throws JsonProcessingException {
    return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(data, PhoneIdentificationOtpCredentialData.class);
  }
}
