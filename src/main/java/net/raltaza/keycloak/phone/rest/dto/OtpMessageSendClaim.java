package net.raltaza.keycloak.phone.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import net.raltaza.keycloak.tokencode.TokenCodeType;
import net.raltaza.keycloak.tokencode.relay.Link;
import net.raltaza.keycloak.tokencode.relay.MediaType;

/**
 * Send OTP claim by Transport.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class OtpMessageSendClaim {

    /**
     * Target phone number, email address or user id phone number, email address.
     */
    private String principal;

    /**
     * Ticket to continue message OTP.
     */
    private String ticket;

    /**
     * Message sender.
     */
    private SenderReceiver from;

    /**
     * Message receiver.
     */
    private SenderReceiver to;

    /**
     * Message topic.
     */
    private String topic;

    /**
     * Message title.
     */
    private String title;

    /**
     * Message body.
     */
    private String body;

    /**
     * Message template name.
     */
    private String template;

    /**
     * Link to finish OTP.
     */
    private Link link;

    /**
     * Message data to pass into notification.
     */
    private Map<String, String> data;

    /**
     * Target transport media type, like PUSH or EMAIL.
     */
    private MediaType targetType;

    /**
     * Available target transport media type list, like EMAIL, or PLAIN, PUSH.
     */
    private List<MediaType> mediaTypes;

    /**
     * Token code type.
     */
    private TokenCodeType tokenCodeType;

}
