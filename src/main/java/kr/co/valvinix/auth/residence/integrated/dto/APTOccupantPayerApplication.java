/*
 * Occupant-payer application record parsed from JSON: a result code and message, complex details,
 * building and unit, head flag, applicant name and phone, a status and two ids.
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
public class APTOccupantPayerApplication {
	/**
	 * Status codes meant for stat: R for request, Y for approved, N for disapproved; nothing in
	 * this class compares against them.
	 */
	public static String STAT_REQUEST = "R";
	public static String STAT_APPROVE = "Y";
	public static String STAT_DISAPPROVE = "N";

	private String rstCode;
	private String rstMsg;
	private String complexCode;
	private String complexName;
	private String complexAddress;
	/**
	 * Integers here, while APTOccupantPayer keeps them as strings; a numeric string such as "101"
	 * is coerced, but a non-numeric value fails the parse with JsonProcessingException.
	 */
	private Integer buildingNo;
	private Integer unitNo;
	/**
	 * Boxed Boolean, so an absent isHead stays null rather than false, and unboxing it would
	 * throw.
	 */
	private Boolean isHead;
	private String name;
	private String phoneNumber;
	/**
	 * Holds whatever status the JSON carries; no check limits it to the STAT_ codes above.
	 */
	private String stat;
	private String id;
	private String userId;

	public static APTOccupantPayerApplication valueOf(String data) throws JsonProcessingException {
		return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(data, APTOccupantPayerApplication.class);
	}

	/**
	 * Parses a JSON array of applications; each element gets the same lenient handling as valueOf.
	 */
	public static List<APTOccupantPayerApplication> valueListOf(String listData) throws JsonProcessingException {
		return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(listData, new TypeReference<List<APTOccupantPayerApplication>>(){});
	}

	@Builder
    public APTOccupantPayerApplication(String rstCode, String rstMsg, String complexCode, String complexName, String complexAddress, Integer buildingNo, Integer unitNo, Boolean isHead, String name, String phoneNumber, String stat, String id, String userId) {
    	this.rstCode = rstCode;
    	this.rstMsg = rstMsg;
    	this.complexCode = complexCode;
    	this.complexName = complexName;
    	this.complexAddress = complexAddress;
    	this.buildingNo = buildingNo;
    	this.unitNo = unitNo;
    	this.isHead = isHead;
    	this.name = name;
    	this.phoneNumber = phoneNumber;
    	this.stat = stat;
    	this.id = id;
    	this.userId = userId;
    }
}
