/*
 * Carries six fields of a token code entity for use outside persistence; valueOf builds one from
 * an entity.
 */
package net.raltaza.keycloak.tokencode.jpa.representations;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import net.raltaza.keycloak.tokencode.jpa.entities.TokenCodeEntity;

/**
 * What delegators and listeners see of a token code. The code itself is left out.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TokenCodeRepresentation {
    private String id;
    private String uri;
    private String type;
    private String credentialType;
    private String credentialData;
    private Date createdAt;

    /**
     * Copies id, uri, type, credential type, credential data and creation time. The code, realm
     * id, expiry and confirmed flag are not carried. The createdAt Date is the entity's own
     * object.
     */
    public static TokenCodeRepresentation valueOf(TokenCodeEntity entity) {
        return TokenCodeRepresentation.builder()
                .id(entity.getId())
                .uri(entity.getUri())
                .type(entity.getType())
                .credentialType(entity.getCredentialType())
                .credentialData(entity.getCredentialData())
                .createdAt(entity.getCreatedAt())
                .build();
    }
}
