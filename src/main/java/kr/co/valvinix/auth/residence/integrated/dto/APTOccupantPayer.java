/*
 * Occupancy record, parsed from one JSON object or an array, holding the complex as a nested
 * object, building and unit, move-in and move-out dates, and occupant and payer codes.
 */
package kr.co.valvinix.auth.residence.integrated.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@NoArgsConstructor
public class APTOccupantPayer {
	/**
	 * Filled from a nested JSON object, which is parsed with the same unknown-field leniency as
	 * the outer record.
	 */
	private APTComplex complex;
	private String buildingNo;
	private String unitNo;
	/**
	 * Both dates stay the raw strings from the JSON, with no parsing or format check.
	 */
	private String moveInDate;
	private String moveOutDate;
	private String occupantCode;
	private String payerCode;

	public static APTOccupantPayer valueOf(String data) throws JsonProcessingException {
		return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(data, APTOccupantPayer.class);
	}

	/**
	 * An empty JSON array yields an empty list, and a JSON null yields null, so callers should
	 * check before iterating.
	 */
	public static List<APTOccupantPayer> valueListOf(String listData) throws JsonProcessingException {
		return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(listData, new TypeReference<List<APTOccupantPayer>>(){});
	}

	@Builder
    public APTOccupantPayer(APTComplex complex, String buildingNo, String unitNo, String moveInDate, String moveOutDate, String occupantCode, String payerCode) {
    	this.complex = complex;
    	this.buildingNo = buildingNo;
    	this.unitNo = unitNo;
    	this.moveInDate = moveInDate;
    	this.moveOutDate = moveOutDate;
    	this.occupantCode = occupantCode;
    	this.payerCode = payerCode;
    }
}
