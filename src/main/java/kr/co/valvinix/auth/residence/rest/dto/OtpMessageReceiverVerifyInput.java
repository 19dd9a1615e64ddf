/*
 * Carries a complex code with building and unit numbers, all kept as strings, and builds an
 * instance from JSON text through valueOf. Lombok generates the constructors, builder and
 * accessors.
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
public class OtpMessageReceiverVerifyInput {

    private String complexCode;

    /**
     * 동
     */
    private String buildingNo;

    /**
     * 호
     */
    private String unitNo;

    /**
     * Keys absent from the JSON leave their fields null. Extra keys are ignored, malformed text
     * throws JsonProcessingException, and a new mapper is created per call.
     */
    public static OtpMessageReceiverVerifyInput valueOf(String data) throws JsonProcessingException {
        return new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(data, OtpMessageReceiverVerifyInput.class);
    }
}
