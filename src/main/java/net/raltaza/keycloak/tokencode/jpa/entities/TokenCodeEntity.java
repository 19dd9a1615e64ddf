/*
 * JPA entity mapped to table TOKEN_CODE, one row per code, together with the named query that
 * finds the codes still open for confirmation.
 */
package net.raltaza.keycloak.tokencode.jpa.entities;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/**
 * One sent token code of a realm, kept until it is confirmed or expires. Only the newest code sent
 * for a uri, type and credential type can be confirmed.
 */
@Entity
@Table(name = "TOKEN_CODE")
@NamedQueries({
    // Matches rows of the realm, uri, type and credential type that are unconfirmed and not yet
    // expired at :now, and a row expiring exactly at :now still matches. It drops any row for
    // which a later-created row with the same four values exists, even when that later row is
    // confirmed or expired. Two rows with equal createdAt can both pass, so the result is ordered
    // newest first.
    @NamedQuery(name = "findUnconfirmedTokenCodes",
        query = "select t from TokenCodeEntity t where t.realmId = :realmId and t.uri = :uri and t.type = :type"
            + " and t.credentialType = :credentialType and t.confirmed = false and t.expiresAt >= :now"
            + " and not exists (select n from TokenCodeEntity n where n.realmId = t.realmId and n.uri = t.uri and n.type = t.type"
            + " and n.credentialType = t.credentialType and n.createdAt > t.createdAt) order by t.createdAt desc")
})
@Getter
@Setter
public class TokenCodeEntity {

    @Id
    @Column(name = "ID", length = 36)
    private String id;

    @Column(name = "REALM_ID", nullable = false)
    private String realmId;

    @Column(name = "URI", nullable = false)
    private String uri;

    @Column(name = "TYPE", nullable = false)
    private String type;

    @Column(name = "CREDENTIAL_TYPE")
    private String credentialType;

    @Column(name = "CREDENTIAL_DATA", length = 4000)
    private String credentialData;

    @Column(name = "CODE", nullable = false)
    private String code;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATED_AT", nullable = false)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EXPIRES_AT", nullable = false)
    private Date expiresAt;

    // Boxed but not nullable, so each row must hold true or false.
    @Column(name = "CONFIRMED", nullable = false)
    private Boolean confirmed;
}
