/*
 * Every send path first builds an unpersisted entity through newTokenCode, with a random six-digit
 * code and an expiry time. It then puts the code under "$tokenCode" in the message and persists
 * the entity only after the relay or delegator reports success, so a refused send stores nothing.
 * validateCode reads at most one row from the named query findUnconfirmedTokenCodes for the
 * current realm, uri, type, credential type and time. It compares the code directly or through a
 * delegator, marks the row confirmed on a match, and only then tells the listener.
 */
package net.raltaza.keycloak.tokencode.impl;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import net.raltaza.keycloak.tokencode.TokenCodeService;
import net.raltaza.keycloak.tokencode.TokenCodeType;
import net.raltaza.keycloak.tokencode.delegation.SendingDelegator;
import net.raltaza.keycloak.tokencode.delegation.ValidatingDelegator;
import net.raltaza.keycloak.tokencode.exception.SendingFailure;
import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;
import net.raltaza.keycloak.tokencode.jpa.entities.TokenCodeEntity;
import net.raltaza.keycloak.tokencode.jpa.representations.TokenCodeRepresentation;
import net.raltaza.keycloak.tokencode.relay.MediaType;
import net.raltaza.keycloak.tokencode.relay.Message;
import net.raltaza.keycloak.tokencode.relay.MessageRelay;

import org.jboss.logging.Logger;
import org.keycloak.common.util.SecretGenerator;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * Keeps token codes in the realm's database and sends them through the message relay or a
 * delegator. One instance serves one Keycloak session, so a listener set by an authenticator is
 * heard in the same request.
 */
public class TokenCodeServiceImpl implements TokenCodeService {
    private static final Logger logger = Logger.getLogger(TokenCodeServiceImpl.class);

    /**
     * Seconds. It is the expiry for the overloads without one and for the delegator path;
     * newTokenCode multiplies it by 1000 for the expiry date.
     */
    public static final int DEFAULT_EXPIRES_IN = 3 * 60; // 3 minutes

    private final KeycloakSession session;
    /**
     * One relay per service instance; every relay delivery goes through sendMessage.
     */
    private final MessageRelay relay = new MessageRelay();
    /**
     * Null until setOnUserConfirmedListener is called; validateCode then confirms codes without
     * notifying anyone.
     */
    private OnUserConfirmedListener listener;

    public TokenCodeServiceImpl(KeycloakSession session) {
        this.session = session;
    }

    private EntityManager getEntityManager() {
        // Looked up from the session on each use rather than kept in a field.
        return session.getProvider(JpaConnectionProvider.class).getEntityManager();
    }

    @Override
    public void setOnUserConfirmedListener(OnUserConfirmedListener listener) {
        this.listener = listener;
    }

    @Override
    public int sendCode(String uri, String toAddress, TokenCodeType type, MediaType mediaType, String credentialType, String credentialData, Message message) throws SendingFailure {
        // Fills in DEFAULT_EXPIRES_IN, so the caller gets 180 back.
        return sendCode(uri, toAddress, type, mediaType, credentialType, credentialData, message, DEFAULT_EXPIRES_IN);
    }

    @Override
    public int sendCode(String uri, String toAddress, TokenCodeType type, MediaType mediaType, String credentialType, String credentialData, Message message, int expiresIn) throws SendingFailure {
        // Built before sending because the message needs its code, but not yet persisted.
        TokenCodeEntity entity = newTokenCode(uri, type, credentialType, credentialData, expiresIn);
        // The code is registered under "$tokenCode" and macro is applied before the relay sees the
        // message.
        message.putDictionary("$tokenCode", entity.getCode()).macro();
        // A false from the relay becomes a 400 delivery_refused failure. An IOException inside
        // sendMessage becomes a 500 relay_error instead. In both cases the entity is never
        // persisted.
        if (!sendMessage(toAddress, mediaType, message)) {
            throw new SendingFailure(400, "delivery_refused", "The message relay refused the delivery");
        }
        // Reached only after delivery succeeded.
        getEntityManager().persist(entity);
        logger.info(String.format("Sent %s %s code of %s to %s by %s", credentialType, type.getLabel(), uri, toAddress, mediaType.name()));
        // Returns the expiry actually used, for example 180 from the shorter overload.
        return expiresIn;
    }

    @Override
    public int sendCode(String uri, String toAddress, TokenCodeType type, String credentialType, String credentialData) throws SendingFailure {
        // Always SMS with defaultMessage, whose body carries the "$tokenCode" placeholder.
        return sendCode(uri, toAddress, type, MediaType.SMS, credentialType, credentialData, defaultMessage(type));
    }

    @Override
    public int sendCode(String uri, TokenCodeType type, String credentialType, String credentialData, SendingDelegator delegator) throws SendingFailure {
        // This path takes no expiry argument and always uses DEFAULT_EXPIRES_IN.
        TokenCodeEntity entity = newTokenCode(uri, type, credentialType, credentialData, DEFAULT_EXPIRES_IN);
        // The delegator works on this representation, not on the entity, so its changes reach
        // storage only through the copy below.
        TokenCodeRepresentation tokenCode = TokenCodeRepresentation.valueOf(entity);
        Message message = defaultMessage(type).putDictionary("$tokenCode", entity.getCode()).macro();
        // A false answer gives the 500 no-argument SendingFailure; a SendingFailure thrown by the
        // delegator itself passes through unchanged.
        if (!delegator.onSending(tokenCode, message)) {
            throw new SendingFailure();
        }
        // Copies back any credential data the delegator set on the representation, so it is stored
        // with the code; if the delegator set nothing new, the original value is written.
        entity.setCredentialData(tokenCode.getCredentialData());
        getEntityManager().persist(entity);
        logger.info(String.format("Sent %s %s code of %s by delegator", credentialType, type.getLabel(), uri));
        return DEFAULT_EXPIRES_IN;
    }

    @Override
    public boolean sendMessage(String toAddress, MediaType mediaType, Message message) throws SendingFailure {
        try {
            // Returns the relay's own boolean. sendCode turns false into a failure, but direct
            // callers of sendMessage must check the result themselves.
            return relay.deliver(toAddress, mediaType, message);
        } catch (IOException e) {
            e.printStackTrace();
            // The IOException's message becomes the failure's error message, with status 500.
            throw new SendingFailure(500, "relay_error", e.getMessage());
        }
    }

    @Override
    public boolean validateCode(String uri, String code, TokenCodeType type, String credentialType, String secretData, UserModel user) throws ValidatingFailure {
        // Without a delegator, the stored code is compared with equals.
        return validateCode(uri, code, type, credentialType, secretData, user, null);
    }

    @Override
    public boolean validateCode(String uri, String code, TokenCodeType type, String credentialType, String secretData, UserModel user, ValidatingDelegator delegator) throws ValidatingFailure {
        // Filters by the realm of the current request context, the uri, the type's constant name,
        // the credential type and the current date, and keeps at most one row; which row comes
        // first depends on the named query.
        List<TokenCodeEntity> entities = getEntityManager()
                .createNamedQuery("findUnconfirmedTokenCodes", TokenCodeEntity.class)
                .setParameter("realmId", session.getContext().getRealm().getId())
                .setParameter("uri", uri)
                .setParameter("type", type.name())
                .setParameter("credentialType", credentialType)
                .setParameter("now", new Date())
                .setMaxResults(1)
                .getResultList();
        // No row is a 404 not_found failure rather than false, so callers can tell "no code" from
        // "wrong code".
        if (entities.isEmpty()) {
            throw new ValidatingFailure(404, "not_found", "No token code to validate");
        }

        TokenCodeEntity entity = entities.get(0);
        TokenCodeRepresentation tokenCode = TokenCodeRepresentation.valueOf(entity);
        // With a delegator, its answer alone decides and the stored code is not compared. Without
        // one, a null code gives false rather than an exception, since equals is called on the
        // stored code.
        boolean valid = (delegator != null) ? delegator.onValidating(tokenCode, code) : entity.getCode().equals(code);
        logger.info(String.format("Validated %s %s code of %s: %s", credentialType, type.getLabel(), uri, valid));
        // A wrong code leaves the row unconfirmed and notifies no listener.
        if (!valid) {
            return false;
        }

        // Set on the entity the query returned, which JPA keeps managed, so the change is written
        // with the transaction without a persist call.
        entity.setConfirmed(true);
        // The listener runs only when both a user and a listener are present; with a null user the
        // code is still confirmed.
        if (user != null && listener != null) {
            listener.onUserConfirmed(session, tokenCode, user);
        }
        return true;
    }

    /**
     * Builds but never persists; each send path persists only after its send succeeds.
     */
    private TokenCodeEntity newTokenCode(String uri, TokenCodeType type, String credentialType, String credentialData, int expiresIn) {
        Date now = new Date();
        TokenCodeEntity entity = new TokenCodeEntity();
        entity.setId(KeycloakModelUtils.generateId());
        // Realm of the current request; validateCode filters on the same id, so a code sent in one
        // realm is not found from another.
        entity.setRealmId(session.getContext().getRealm().getId());
        entity.setUri(uri);
        entity.setType(type.name());
        entity.setCredentialType(credentialType);
        entity.setCredentialData(credentialData);
        // Six characters drawn from digits only, for example "042917"; held as a string, so
        // leading zeros survive.
        entity.setCode(SecretGenerator.getInstance().randomString(6, SecretGenerator.DIGITS));
        entity.setCreatedAt(now);
        // For example, expiresIn 180 puts expiry 180000 ms after now; the 1000L makes the
        // multiplication long, so large values do not overflow int.
        entity.setExpiresAt(new Date(now.getTime() + expiresIn * 1000L));
        entity.setConfirmed(false);
        return entity;
    }

    private Message defaultMessage(TokenCodeType type) {
        // Built fresh on each call, so filling "$tokenCode" works on a new message every time; the
        // topic is the type label, for example "otp".
        return Message.builder()
                .topic(type.getLabel())
                .title("Verification code")
                .body("Your verification code is $tokenCode")
                .posting(true)
                .build();
    }

    @Override
    public void close() {
    }
}
