/*
 * Pairs a phone number and country code with a code string, exposed through getters only and built
 * with the builder or the all-args constructor.
 */
package kr.co.valvinix.auth.residence.credentials.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResidenceSecretOtpData {

    private String phoneNumber;
    private String phoneCountryCode;
    private String code;

}
