/*
 * Carries a complex code, building and unit numbers and an isHead flag, parsed from JSON by
 * valueOf with unknown keys ignored. Lombok generates the constructors, builder and accessors.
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
public class ResidentialComplexApproveInput {

    private String complexCode;
    private String buildingNo;
    private String unitNo;
    /**
     * Because this is a Boolean wrapper, a JSON body without isHead leaves it null rather than
     * false.
     */
    private Boolean isHead;

    /**
     * Malformed text throws JsonProcessingException, and each call builds a new ObjectMapper.
     */
    public static ResidentialComplexApproveInput valueOf(String data) throws JsonProcessingException {
        return new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(data, ResidentialComplexApproveInput.class);
    }
}
