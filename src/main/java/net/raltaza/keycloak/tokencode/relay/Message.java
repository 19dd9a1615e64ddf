/*
 * Builds the relay message and fills its placeholders in place.
 */
package net.raltaza.keycloak.tokencode.relay;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Message handed to the relay. Dictionary keys such as "$tokenCode" are replaced by their values
 * in the title and the body when macro() is called.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message {
    private String principal;
    private String topic;
    private String title;
    private String body;
    private Link link;
    private String template;
    private Map<String, String> data;
    private boolean posting;

    @JsonIgnore
    @Builder.Default
    private Map<String, String> dictionary = new LinkedHashMap<>();

    public Message putDictionary(String key, String value) {
        // Null becomes an empty string because String.replace in macro() throws on a null
        // replacement.
        dictionary.put(key, value != null ? value : "");
        return this;
    }

    public Message macro() {
        // Replacements run in insertion order over text already replaced, so a value holding a
        // later key is replaced again. With "$a"→"$b" put before "$b"→"x", a title "$a" ends as
        // "x".
        for (Map.Entry<String, String> entry : dictionary.entrySet()) {
            if (title != null) {
                title = title.replace(entry.getKey(), entry.getValue());
            }
            if (body != null) {
                body = body.replace(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }
}
