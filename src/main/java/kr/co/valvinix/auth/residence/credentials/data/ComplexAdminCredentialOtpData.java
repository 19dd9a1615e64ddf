/*
 * Holds an administrator's phone, identity, complex and admin-type details as plain strings, made
 * through the Lombok builder or parsed from JSON by valueOf.
 */
package kr.co.valvinix.auth.residence.credentials.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComplexAdminCredentialOtpData {

    private String phoneNumber;
    private String phoneCountryCode;
    private String originalId;
    private String account;
    private String firstName;
    private String complexCode;
    private String adminType;

    /**
     * Builds a new ObjectMapper on each call with unknown properties tolerated, so extra JSON keys
     * are dropped and absent keys leave fields null; malformed JSON raises
     * JsonProcessingException.
     */
    public static ComplexAdminCredentialOtpData valueOf(String data) throws JsonProcessingException {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(data, ComplexAdminCredentialOtpData.class);
    }

}
