/*
 * Turns a Message into a JSON POST to the relay's /messages endpoint, with the relay host taken
 * from RelayProperties.
 */
package net.raltaza.keycloak.tokencode.relay;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jboss.logging.Logger;
import org.keycloak.util.JsonSerialization;

/**
 * Hands a message to the message relay (SMS and push gateway) for an address by a media type.
 */
public class MessageRelay {
    private static final Logger logger = Logger.getLogger(MessageRelay.class);

    private final RelayProperties properties = RelayProperties.defaultValueOf();

    /**
     * Posts the message as JSON: "to", "mediaType" and the message's fields. True when the relay
     * answers 2xx, false when it refuses; a transport error throws.
     */
    @SuppressWarnings("unchecked")
    public boolean deliver(String toAddress, MediaType mediaType, Message message) throws IOException {
        // Jackson converts the message to a map, which leaves out the @JsonIgnore dictionary.
        // Placeholders are not filled here, so macro() has to run before deliver.
        Map<String, Object> payload = JsonSerialization.mapper.convertValue(message, Map.class);
        payload.put("to", toAddress);
        // The enum name, e.g. "PUSH_NOTIFICATION", is sent rather than the label
        // "push_notification".
        payload.put("mediaType", mediaType.name());

        HttpEntity entity = new StringEntity(JsonSerialization.writeValueAsString(payload), "UTF-8");
        logger.info(String.format("Relay %s message to %s", mediaType.name(), toAddress));

        HttpPost httpPost = new HttpPost(properties.apiHost + "/messages");
        httpPost.setHeader("Accept", "*/*");
        httpPost.setHeader("Content-type", "application/json");
        httpPost.setEntity(entity);
        // Limits connecting and waiting for a pooled connection to 30 seconds each; no socket
        // timeout is set in this config.
        httpPost.setConfig(RequestConfig.custom()
                .setConnectTimeout(30 * 1000)
                .setConnectionRequestTimeout(30 * 1000)
                .build());

        // A new client per call. Try-with-resources closes the response and the client even when
        // reading the body throws.
        try (CloseableHttpClient httpclient = HttpClients.createDefault();
             CloseableHttpResponse response = httpclient.execute(httpPost)) {
            logger.info(String.format("- response %s", response.getStatusLine()));
            logger.info(String.format("- message %s", EntityUtils.toString(response.getEntity(), "UTF-8")));
            int status = response.getStatusLine().getStatusCode();
            // Only 2xx counts as delivered: 201 gives true, while 302 or 400 gives false.
            return status >= 200 && status < 300;
        }
    }
}
