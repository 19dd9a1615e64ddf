/*
 * Groups a resident's phone details with complex, building, unit, move dates, occupant and payer
 * codes, all held as strings and made by the builder or parsed by valueOf.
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
public class ResidenceCredentialOtpData {
    private String phoneNumber;
    private String phoneCountryCode;
    private String complexCode;
    private String buildingNo;
    private String unitNo;
    /**
     * The move dates are stored as unparsed text, so no date format is checked here.
     */
    private String moveInDate;
    private String moveOutDate;
    private String occupantCode;
    private String payerCode;

    /**
     * Unknown JSON keys are dropped, missing keys stay null, and malformed input throws
     * JsonProcessingException.
     */
    public static ResidenceCredentialOtpData valueOf(String data) throws JsonProcessingException {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(data, ResidenceCredentialOtpData.class);
    }

}
