/*
 * Holds the phone number, country code and name of an OTP message recipient and builds one from
 * JSON text with Jackson. Lombok generates the constructors, builder and accessors.
 */
package kr.co.valvinix.auth.residence.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class OtpMessageReceiver {

    private String phoneNumber;

    private String phoneCountryCode;

    private String name;

    /**
     * Unknown keys are ignored both by the class annotation and by this mapper setting. Malformed
     * text throws JsonProcessingException, and each call creates a fresh ObjectMapper.
     */
    public static OtpMessageReceiver valueOf(String data) throws JsonProcessingException {
        return new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(data, OtpMessageReceiver.class);
    }
}
