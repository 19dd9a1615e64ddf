/*
 * Wraps a token-code service so that a code is sent only after the credential JSON names both an
 * occupant code and a payer code, and a unit lookup returns a member with a phone number.
 * Validation passes straight through. sendCode parses the credential and queries the inherited API
 * by complex, building and unit. It maps parse and I/O errors to SendingFailure with HTTP
 * statuses, then delegates.
 */
package kr.co.valvinix.auth.residence.integrated;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import kr.co.valvinix.auth.residence.credentials.data.ResidenceCredentialOtpData;
import kr.co.valvinix.auth.residence.integrated.dto.APTOccupantPayerMember;

import net.raltaza.keycloak.tokencode.TokenCodeService;
import net.raltaza.keycloak.tokencode.TokenCodeType;
import net.raltaza.keycloak.tokencode.exception.SendingFailure;
import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;
import net.raltaza.keycloak.tokencode.impl.TokenCodeServiceImpl;

import org.apache.http.HttpStatus;
import org.jboss.logging.Logger;
import org.keycloak.models.UserModel;

public class APTOccupantPayerMemberTokenCodeDecorator extends APTOccupantPayerApiImpl {
	private static final Logger logger = Logger.getLogger(TokenCodeServiceImpl.class);

	private final TokenCodeService tokenCodeService;

	public APTOccupantPayerMemberTokenCodeDecorator(TokenCodeService tokenCodeService) {
		this.tokenCodeService = tokenCodeService;
	}

	/**
	 * Returns whatever the wrapped service's sendCode returns; every earlier rejection is a
	 * SendingFailure: 400 when a code is missing, 500 on parse or lookup errors, 403 when no phone
	 * number is found.
	 */
	public int sendCode(String phoneNumber, TokenCodeType type,
			String credentialType, String credentialDataStr) throws SendingFailure {

		// credential data check
		if(credentialDataStr == null) throw new SendingFailure();

		// Stays null when the lookup returns no member or the member has no phone number; both
		// cases end in the 403 below.
		String toPhoneNumber = null;
		try {
			// credential 값 파싱해서 occupantCode, payerCode 유효성 검사
			ResidenceCredentialOtpData credentialData = ResidenceCredentialOtpData.valueOf(credentialDataStr);

			if(credentialData.getOccupantCode() == null || credentialData.getPayerCode() == null) {
				throw new SendingFailure(HttpStatus.SC_BAD_REQUEST, "invalid_request", "No credential data: occupantCode, payerCode");
			}

			// The lookup is keyed by complex code, building number and unit number from the same
			// credential, not by the occupant or payer code just checked.
			APTOccupantPayerMember occupantPayerMember = getOccupantPayerHeadWithPhoneNumber(
					credentialData.getComplexCode(), credentialData.getBuildingNo(), credentialData.getUnitNo());
			if(occupantPayerMember != null) toPhoneNumber = occupantPayerMember.getPhoneNumber();

		} catch (JsonProcessingException e) {
			e.printStackTrace();
			throw new SendingFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, "parsing_error", "Credential data parsing fail");
		} catch (IOException e) {
			// IOException from the inherited lookup lands here; JsonProcessingException is its
			// subclass, so that clause must stay first or it becomes unreachable and fails to
			// compile.
			e.printStackTrace();
			throw new SendingFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, "integrated_error", e.getMessage());
		}

		if(toPhoneNumber == null) {
			throw new SendingFailure(HttpStatus.SC_FORBIDDEN, "invalid_request", "No phone number to grant");
		}

		// Both the caller's phoneNumber and the looked-up toPhoneNumber are passed on, with the
		// raw credential string unchanged.
		return tokenCodeService.sendCode(phoneNumber, toPhoneNumber, type, credentialType, credentialDataStr);
	}

	/**
	 * Adds no checks of its own; any ValidatingFailure comes from the wrapped service.
	 */
	public boolean validateCode(String uri, String code, TokenCodeType tokenCodeType, String credentialType,
			String credentialSecret, UserModel user) throws ValidatingFailure {

		return tokenCodeService.validateCode(uri, code, tokenCodeType, credentialType, credentialSecret, user);
	}
}
