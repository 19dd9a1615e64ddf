package net.raltaza.keycloak.phone.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Bundle of OTP message send results.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class OtpMessageSendBundleResult {

    /**
     * Send results.
     */
    private List<OtpMessageSendResult> results;

    /**
     * Number of successfully send messages.
     */
    private Integer successCount;

    /**
     * Number of failed messages.
     */
    private Integer failureCount;
}
