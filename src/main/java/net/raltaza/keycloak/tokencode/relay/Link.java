package net.raltaza.keycloak.tokencode.relay;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Link carried by a message: the url to open, a fallback url, the app to open it in and the
 * button label.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Link {
    private String url;
    private String fallback;
    private String app;
    private String button;
}
