/*
 * Represents one residence: a complex's code, name and address with a building, unit, move dates
 * and approval flags. It is built from JSON text, from an APTOccupantPayer with its nested
 * APTComplex, or from an APTOccupantPayerApplication. Payer-based entries are always marked
 * approved. Application-based entries instead take approval from the application status, carry
 * isHead, and leave the move dates null.
 */
package kr.co.valvinix.auth.residence.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kr.co.valvinix.auth.residence.integrated.dto.APTComplex;
import kr.co.valvinix.auth.residence.integrated.dto.APTOccupantPayer;
import kr.co.valvinix.auth.residence.integrated.dto.APTOccupantPayerApplication;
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
public class ResidentialComplex {

    private String code;
    private String name;
    private String address;
    private String buildingNo;
    private String unitNo;
    private String moveInDate;
    private String moveOutDate;
    /**
     * Only the application path and JSON set isHead; valueOf(APTOccupantPayer) leaves it null.
     */
    private Boolean isHead;
    private Boolean approved;

    public static ResidentialComplex valueOf(String data) throws JsonProcessingException {
        return new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(data, ResidentialComplex.class);
    }

    /**
     * Returns null when either the payer or its complex is null, so callers must check the result
     * before using it.
     */
    public static ResidentialComplex valueOf(APTOccupantPayer occupantPayer) {
        if (occupantPayer != null) {
            APTComplex complex = occupantPayer.getComplex();
            if (complex != null) {
                return ResidentialComplex.builder()
                        .code(complex.getCode())
                        .name(complex.getName())
                        .address(complex.getAddress())
                        .buildingNo(occupantPayer.getBuildingNo())
                        .unitNo(occupantPayer.getUnitNo())
                        .moveInDate(occupantPayer.getMoveInDate())
                        .moveOutDate(occupantPayer.getMoveOutDate())
                        .approved(true)
                        .build();
            }
        }
        return null;
    }

    public static ResidentialComplex valueOfApplication(APTOccupantPayerApplication occupantPayerApplication) {
        if (occupantPayerApplication == null) return null;

        // The application's building and unit numbers go through String.valueOf to fit the string
        // fields. Approved is true only when stat is non-null and equals STAT_APPROVE exactly, so
        // a null stat yields false instead of throwing.
        return ResidentialComplex.builder()
                .code(occupantPayerApplication.getComplexCode())
                .name(occupantPayerApplication.getComplexName())
                .address(occupantPayerApplication.getComplexAddress())
                .buildingNo(String.valueOf(occupantPayerApplication.getBuildingNo()))
                .unitNo(String.valueOf(occupantPayerApplication.getUnitNo()))
                .isHead(occupantPayerApplication.getIsHead())
                .approved(occupantPayerApplication.getStat() != null && occupantPayerApplication.getStat().contentEquals(APTOccupantPayerApplication.STAT_APPROVE))
                .build();
    }
}
