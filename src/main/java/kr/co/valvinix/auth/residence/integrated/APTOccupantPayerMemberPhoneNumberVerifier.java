/*
 * Confirms that a phone number belongs to a member of the household at a given complex, building
 * and unit. It uses the inherited lookups in order: getOccupantPayerByComplex resolves the
 * occupant and payer codes, getOccupantPayerMembers fetches the members, and isMember matches the
 * phone. A match yields a ResidenceCredentialModel holding the address, the phone and the payer's
 * move-in and move-out dates and codes. Missing arguments throw a 400 ValidatingFailure, a missing
 * payer a 403, and an IOException a 500. No members or no match return null instead of throwing.
 */
package kr.co.valvinix.auth.residence.integrated;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import kr.co.valvinix.auth.residence.credentials.ResidenceCredentialModel;
import kr.co.valvinix.auth.residence.credentials.data.ResidenceCredentialOtpData;
import kr.co.valvinix.auth.residence.integrated.dto.APTOccupantPayer;
import kr.co.valvinix.auth.residence.integrated.dto.APTOccupantPayerMember;

import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;
import net.raltaza.keycloak.tokencode.impl.TokenCodeServiceImpl;

import org.jboss.logging.Logger;

public class APTOccupantPayerMemberPhoneNumberVerifier extends APTOccupantPayerApiImpl {
    private static final Logger logger = Logger.getLogger(TokenCodeServiceImpl.class);

    /**
     * All four arguments are required and are checked in parameter order, so the first null one is
     * the one named in the 400 message.
     */
    public ResidenceCredentialModel verify(String complexCode, String buildingNo, String unitNo, String phoneNumber)
            throws ValidatingFailure {

        if (complexCode == null) {
            throw new ValidatingFailure(
                    400, "invalid_request", "Necessary parameter: complexCode");
        }
        if (buildingNo == null) {
            throw new ValidatingFailure(
                    400, "invalid_request", "Necessary parameter: buildingNo");
        }
        if (unitNo == null) {
            throw new ValidatingFailure(
                    400, "invalid_request", "Necessary parameter: unitNo");
        }
        if (phoneNumber == null) {
            throw new ValidatingFailure(
                    400, "invalid_request", "Necessary parameter: phoneNumber");
        }

        try {
            logger.info(String.format("Get occupant payer complexCode:%s, buildingNo:%s, unitNo:%s",
                    complexCode, buildingNo, unitNo));

            // A non-null result always has both codes, because getOccupantPayerByComplex rejects
            // records missing either. The getOccupantPayerMembers call below therefore does not
            // reach its NullPointerException.
            APTOccupantPayer occupantPayer = getOccupantPayerByComplex(complexCode, buildingNo, unitNo);
            if (occupantPayer == null) {
                throw new ValidatingFailure(
                        403, "request_fail", "No occupantPayer");
            }

            logger.info(String.format("Validate occupant payer(%s, %s) by phoneNumber %s",
                    occupantPayer.getOccupantCode(), occupantPayer.getPayerCode(), phoneNumber));

            List<APTOccupantPayerMember> occupantPayerMembers = getOccupantPayerMembers(occupantPayer.getOccupantCode(), occupantPayer.getPayerCode());
            // A null member list, which also covers a non-200 response, returns null rather than a
            // 403, so callers must treat null as a failed verification.
            if (occupantPayerMembers == null) {
                logger.info(String.format("- no members"));
                return null;
            }

            logger.info(String.format("- members %s", Arrays.deepToString(occupantPayerMembers.toArray())));

            // Hyphens are stripped only from member values, so the phoneNumber given here must
            // already be in plain digits to match.
            if (!APTOccupantPayerApiImpl.isMember(occupantPayerMembers, phoneNumber)) return null;

            // The credential records the caller's phoneNumber rather than the member's stored
            // form, together with the codes and dates from the resolved payer.
            ResidenceCredentialOtpData credentialData = ResidenceCredentialOtpData
                    .builder()
                    .complexCode(complexCode)
                    .buildingNo(buildingNo)
                    .unitNo(unitNo)
                    .phoneNumber(phoneNumber)
                    .moveInDate(occupantPayer.getMoveInDate())
                    .moveOutDate(occupantPayer.getMoveOutDate())
                    .occupantCode(occupantPayer.getOccupantCode())
                    .payerCode(occupantPayer.getPayerCode())
                    .build();

            return new ResidenceCredentialModel(credentialData);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ValidatingFailure(
                    500, "integrated_error", e.getMessage());
        }
    }
}
