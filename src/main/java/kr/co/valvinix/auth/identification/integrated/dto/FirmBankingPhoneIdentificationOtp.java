/*
 * Carries an OTP code together with an API key, organisation code and transaction number; Jackson
 * skips unknown JSON keys, and the snake_case field names become the property names.
 */
package kr.co.valvinix.auth.identification.integrated.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FirmBankingPhoneIdentificationOtp {
    private String otp;
    private String api_key;
    private String org_code;
    private String org_tr_no;
}
