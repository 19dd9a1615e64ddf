/*
 * Checks a complex administrator's phone number and one-time code against the remote certification
 * lookup inherited from APTOccupantPayerApiImpl. On success it turns the returned record into a
 * ComplexAdminCredentialModel. Every failure surfaces as a ValidatingFailure: 400 when an argument
 * is missing, 403 when the lookup finds nothing, refuses login or returns another phone number,
 * and 500 when the HTTP call throws IOException.
 */
package kr.co.valvinix.auth.residence.integrated;

import java.io.IOException;

import kr.co.valvinix.auth.residence.credentials.ComplexAdminCredentialModel;
import kr.co.valvinix.auth.residence.credentials.data.ComplexAdminCredentialOtpData;
import kr.co.valvinix.auth.residence.credentials.data.ComplexAdminSecretOtpData;
import kr.co.valvinix.auth.residence.integrated.dto.APTComplexAdminCertification;

import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;

import org.jboss.logging.Logger;

public class APTComplexAdminVerifier extends APTOccupantPayerApiImpl {
    private static final Logger logger = Logger.getLogger(APTComplexAdminVerifier.class);

    /**
     * Both arguments are required. Only the code goes into the remote request, because
     * findCertificationByAuthCode builds its URL from the code alone. The phone number is
     * therefore checked afterwards against the phone stored in the returned record.
     */
    public ComplexAdminCredentialModel verify(String phoneNumber, String code)
            throws ValidatingFailure {

        if (phoneNumber == null) {
            throw new ValidatingFailure(
                    400, "invalid_request", "Necessary parameter: phoneNumber");
        }
        if (code == null) {
            throw new ValidatingFailure(
                    400, "invalid_request", "Necessary parameter: code");
        }

        try {
            logger.info(String.format("Verifying complex admin phoneNumber:%s", phoneNumber, code));

            APTComplexAdminCertification complexAdminCert = findCertificationByAuthCode(phoneNumber, code);
            // A null certificate covers a non-200 response and a body that valueOf turns into
            // null. The login flag must be exactly "Y": contentEquals is case-sensitive, so "y" or
            // a missing flag is refused.
            if (
                    complexAdminCert == null ||
                    complexAdminCert.getLoginYn() == null ||
                    !complexAdminCert.getLoginYn().contentEquals("Y")
            ) {
                String message = "No complex admin certification";
                // A message supplied by the remote record replaces the generic text, so the caller
                // sees the server's reason.
                if (complexAdminCert != null && complexAdminCert.getMessage() != null) message = complexAdminCert.getMessage();
                throw new ValidatingFailure(
                        403, "request_fail", message);
            }

            // The comparison ignores case but does no other normalization. For example,
            // "01012345678" matches a stored "01012345678" but not "010-1234-5678".
            if (complexAdminCert.getPhoneNumber() == null ||
                    !phoneNumber.equalsIgnoreCase(complexAdminCert.getPhoneNumber())) {
                throw new ValidatingFailure(
                        403, "request_fail", "Mismatched the phoneNumber");
            }

            // userId fills both account and originalId. The phone comes from the record, not from
            // the caller's argument.
            ComplexAdminCredentialOtpData credentialData = ComplexAdminCredentialOtpData
                    .builder()
                    .account(complexAdminCert.getUserId())
                    .phoneNumber(complexAdminCert.getPhoneNumber())
                    .firstName(complexAdminCert.getUserName())
                    .originalId(complexAdminCert.getUserId())
                    .complexCode(complexAdminCert.getComplex())
                    .adminType(complexAdminCert.getAdminType())
                    .build();

            // The one-time code the caller submitted is kept as the secret half of the credential
            // model.
            ComplexAdminSecretOtpData secretOtpData = ComplexAdminSecretOtpData
                    .builder()
                    .code(code)
                    .build();

            return new ComplexAdminCredentialModel(credentialData, secretOtpData);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ValidatingFailure(
                    500, "integrated_error", e.getMessage());
        }
    }
}
