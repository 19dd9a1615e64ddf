/*
 * Read-only admin certification reply, parsed from JSON or built with the Lombok builder: user id,
 * name, phone, login flag, complex, admin type and a message.
 */
package kr.co.valvinix.auth.residence.integrated.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@NoArgsConstructor
public class APTComplexAdminCertification {
	private String userId;
	private String userName;
	private String phoneNumber;
	/**
	 * Kept as the raw string from the JSON; nothing converts it to a boolean.
	 */
	private String loginYn;
	/**
	 * A plain string here, unlike APTOccupantPayer, which nests a full APTComplex object.
	 */
	private String complex;
	private String adminType;
	private String message;

	/**
	 * Fields missing from the JSON stay null, because the no-args constructor sets nothing; extra
	 * fields are skipped instead of failing the parse.
	 */
	public static APTComplexAdminCertification valueOf(String data) throws JsonProcessingException {
		return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(data, APTComplexAdminCertification.class);
	}

	@Builder
    public APTComplexAdminCertification(String userId, String userName, String phoneNumber, String loginYn, String complex, String adminType, String message) {
    	this.userId = userId;
    	this.userName = userName;
    	this.phoneNumber = phoneNumber;
    	this.loginYn = loginYn;
    	this.complex = complex;
    	this.adminType = adminType;
    	this.message = message;
    }
}
