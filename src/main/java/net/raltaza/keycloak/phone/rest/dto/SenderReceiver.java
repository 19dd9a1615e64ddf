/*
 * Carries the sender or receiver of an OTP message claim as a Jackson-mapped bean; unknown JSON
 * properties are ignored, and any field left unset stays null.
 */
package net.raltaza.keycloak.phone.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Sender and receiver info.
 *
 * @see OtpMessageSendClaim
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SenderReceiver {

    /**
     * Nothing in this class checks these fields or requires one to be set.
     */
    private String userId;
    private String userName;
    private String phoneNumber;
    private String phoneCountryCode;

}
