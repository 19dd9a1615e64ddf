/*
 * Groups the phone number, carrier, subscriber name, identity number and organisation credentials
 * for a phone identification request; unknown JSON keys are skipped on read, and instances are
 * built through the Lombok builder.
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
public class FirmBankingPhoneIdentificationOtpParams {
    private String phone_no;
    private String carrier;
    /**
     * Boxed, so it can stay null when the JSON has no value for it.
     */
    private Character subtx_type;
    private String name;
    private String identify_no;
    private String api_key;
    private String org_code;
    private String org_tr_no;
    private String cp_title;
}
