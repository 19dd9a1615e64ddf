package net.raltaza.keycloak.phone.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import net.raltaza.keycloak.tokencode.relay.MediaType;

/**
 * Send OTP claim result.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class OtpMessageSendResult {

    /**
     * Target phone number, email address or other principal.
     */
    private String principal;

    /**
     * Number of seconds till code expired.
     */
    private Integer expiresIn;

    /**
     * System selected throughout available target transport media type.
     */
    private MediaType usedMediaType;

    /**
     * Message error, if find it.
     */
    private String error;

    /**
     * Message error code, describes error.
     */
    private String errorCode;

    /**
     * Message sending status, is it sent or not.
     */
    private Boolean sent;

}
