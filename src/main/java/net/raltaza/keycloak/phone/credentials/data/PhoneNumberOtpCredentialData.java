/*
 * Holds the phone number and country code that the OTP endpoints serialize as credential data, and
 * parses that JSON back through valueOf.
 */
package net.raltaza.keycloak.phone.credentials.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
public class PhoneNumberOtpCredentialData {
    private String phoneNumber;
    private String phoneCountryCode;

    /**
     * Builds a fresh ObjectMapper per call. Unknown JSON properties are ignored rather than
     * failing, and malformed input surfaces as JsonProcessingException.
     */
    public static PhoneNumberOtpCredentialData valueOf(String data) throws JsonProcessingException {
        return new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(data, PhoneNumberOtpCredentialData.class);
    }
}
