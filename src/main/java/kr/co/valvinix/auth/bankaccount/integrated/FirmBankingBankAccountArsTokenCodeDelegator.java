/*
 * Sends and checks a bank-account ARS authentication through a remote HTTP JSON API, acting as
 * both the sending and the validating delegator for token codes. onSending parses the token code's
 * credential JSON and posts bank, account, depositor, phone and auth number, using the token code
 * id as org_tr_no. On success it stores the returned natv_tr_no in the credential data and writes
 * that JSON back onto the token code. onValidating posts the same id with the token code's
 * creation date. Both methods take host, key and organization code from FirmBankingProperties and
 * open a fresh HTTP client per call with 30 s limits.
 */
package kr.co.valvinix.auth.bankaccount.integrated;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.text.SimpleDateFormat;

import kr.co.valvinix.auth.bankaccount.credentials.data.BankAccountArsCredentialData;
import kr.co.valvinix.auth.bankaccount.integrated.dto.FirmBankingBankAccountArsCheckParams;
import kr.co.valvinix.auth.bankaccount.integrated.dto.FirmBankingBankAccountArsCheckResult;
import kr.co.valvinix.auth.bankaccount.integrated.dto.FirmBankingBankAccountArsParams;
import kr.co.valvinix.auth.bankaccount.integrated.dto.FirmBankingBankAccountArsResult;

import net.raltaza.keycloak.tokencode.delegation.SendingDelegator;
import net.raltaza.keycloak.tokencode.delegation.ValidatingDelegator;
import net.raltaza.keycloak.tokencode.exception.SendingFailure;
import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;
import net.raltaza.keycloak.tokencode.impl.TokenCodeServiceImpl;
import net.raltaza.keycloak.tokencode.jpa.representations.TokenCodeRepresentation;
import net.raltaza.keycloak.tokencode.relay.Message;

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

public class FirmBankingBankAccountArsTokenCodeDelegator
    implements SendingDelegator, ValidatingDelegator {

  /**
   * The logger is registered under TokenCodeServiceImpl's category, so these messages appear under
   * that class's logger name rather than this one.
   */
  private static final Logger logger = Logger.getLogger(TokenCodeServiceImpl.class);

  /**
   * Fixed at construction and read directly on every request, so each call uses the same host, key
   * and organization code.
   */
  private final FirmBankingProperties properties;

  /**
   * Falls back to the environment-derived defaults, which are null for any variable that is not
   * set.
   */
  public FirmBankingBankAccountArsTokenCodeDelegator() {
    this.properties = FirmBankingProperties.defaultValueOf();
  }

  public FirmBankingBankAccountArsTokenCodeDelegator(FirmBankingProperties properties) {
    this.properties = properties;
  }

  @Override
  public boolean onSending(final TokenCodeRepresentation tokenCode, final Message message)
      throws SendingFailure {
    logger.info(
        String.format(
            "Sent %s %s code to %s",
            tokenCode.getCredentialType(), tokenCode.getType(), tokenCode.getUri()));

    // The id is needed because it becomes org_tr_no, the identifier onValidating later sends
    // again.
    if (tokenCode == null || tokenCode.getId() == null) throw new SendingFailure();
    if (tokenCode.getCredentialType() == null) throw new SendingFailure();

    // The path is appended to apiHost as-is with no separator handling, so an apiHost ending in a
    // slash yields a double slash.
    String destUrl = properties.apiHost + "/api/ars/authenticate";
    FirmBankingBankAccountArsParams.FirmBankingBankAccountArsParamsBuilder paramsBuilder =
        FirmBankingBankAccountArsParams.builder()
            .api_key(properties.apiKey)
            .org_code(properties.organizationCode)
            .org_tr_no(tokenCode.getId());

    BankAccountArsCredentialData credentialData;
    try {
      // The credential data is a JSON string; if it cannot be parsed, a SendingFailure with no
      // status or error code is thrown before any HTTP request is made.
      credentialData = BankAccountArsCredentialData.valueOf(tokenCode.getCredentialData());

      paramsBuilder
          .bank_code(credentialData.getBankCode())
          .account(credentialData.getBankAccountCode())
          .depositor(credentialData.getHolderName())
          .phone_no(credentialData.getPhoneNumber());

      // An explicit code takes priority as auth_no; the national identification number is sent
      // only when the code is null.
      if (credentialData.getCode() != null) {
        paramsBuilder.auth_no(credentialData.getCode());
      } else {
        paramsBuilder.auth_no(credentialData.getNationalIdentificationNumber());
      }

    } catch (JsonProcessingException e) {
      e.printStackTrace();
      throw new SendingFailure();
    }

    // Any IOException from serialization, execution or reading the body is caught below and
    // reported as status 500 with integrated_error.
    try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
      String params = JsonSerialization.writeValueAsString(paramsBuilder.build());

      HttpEntity entity = new StringEntity(params, "UTF-8");
      logger.info("Set request params");

      // Each limit is 30000 ms, or 30 s: connecting, obtaining a connection and waiting for data.
      RequestConfig requestConfig =
          RequestConfig.custom()
              .setConnectTimeout(30000)
              .setConnectionRequestTimeout(30000)
              .setSocketTimeout(30000)
              .build();
      HttpPost httpPost = new HttpPost(destUrl);
      httpPost.setHeader("Accept", "*/*");
      httpPost.setHeader("Content-type", "application/json");
      httpPost.setEntity(entity);
      httpPost.setConfig(requestConfig);

      CloseableHttpResponse response = httpclient.execute(httpPost);

      logger.info(String.format("- response %s", response.getStatusLine()));

      // The whole body is read as UTF-8 before the client and response are closed, because the
      // entity stream cannot be read after closing.
      String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
      logger.info(String.format("- entity %s", responseString));

      httpclient.close();
      response.close();

      // Success is decided by the status field inside the JSON body, not by the HTTP status line,
      // and also needs a non-null natv_tr_no. A body with status 200 but no natv_tr_no is
      // therefore reported as a failure with the remote error code and message.
      if (responseString != null) {
        FirmBankingBankAccountArsResult result = FirmBankingBankAccountArsResult.valueOf(responseString);

        if (result != null) {
          if (result.getStatus() == 200 && result.getNatv_tr_no() != null) {
            logger.info("natv_tr_no:" + result.getNatv_tr_no());
            // The token code passed in is changed in place: its credential JSON is re-serialized
            // with natv_tr_no stored as materialConsentId.
            credentialData.setMaterialConsentId(result.getNatv_tr_no());
            tokenCode.setCredentialData(JsonSerialization.writeValueAsString(credentialData));
            return true;
          } else {
            throw new SendingFailure(401, result.getError_code(), result.getError_message());
          }
        }
      }

      // Reached only when the body or its parsed result is null; the HTTP status line then serves
      // as the error message.
      throw new SendingFailure(401, "integrated_error", response.getStatusLine().toString());

    } catch (IOException e) {
      e.printStackTrace();
      throw new SendingFailure(500, "integrated_error", e.getMessage());
    }
  }

  @Override
  public boolean onValidating(final TokenCodeRepresentation tokenCode, String code)
      throws ValidatingFailure {
    logger.info(
        String.format(
            "Validating %s %s code to %s",
            tokenCode.getCredentialType(), tokenCode.getType(), tokenCode.getUri()));

    if (tokenCode == null || tokenCode.getId() == null) throw new ValidatingFailure();
    // createdAt is required because it supplies tr_dt.
    if (tokenCode.getCreatedAt() == null) throw new ValidatingFailure();
    // code is only checked for null here; the check request body does not contain it.
    if (code == null) throw new ValidatingFailure();

    String destUrl = properties.apiHost + "/api/ars/authenticate/check";
    // SimpleDateFormat uses the JVM's default time zone, so tr_dt is the calendar day of createdAt
    // in that zone.
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
    String requestedAt = format.format(tokenCode.getCreatedAt());
    FirmBankingBankAccountArsCheckParams.FirmBankingBankAccountArsCheckParamsBuilder paramsBuilder =
        FirmBankingBankAccountArsCheckParams.builder()
            .api_key(properties.apiKey)
            .org_code(properties.organizationCode)
            .org_tr_no(tokenCode.getId())
            .tr_dt(requestedAt);

    try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
      String params = JsonSerialization.writeValueAsString(paramsBuilder.build());

      HttpEntity entity = new StringEntity(params, "UTF-8");
      logger.info("Set request params");

      RequestConfig requestConfig =
          RequestConfig.custom()
              .setConnectTimeout(30000)
              .setConnectionRequestTimeout(30000)
              .setSocketTimeout(30000)
              .build();
      HttpPost httpPost = new HttpPost(destUrl);
      httpPost.setHeader("Accept", "*/*");
      httpPost.setHeader("Content-type", "application/json");
      httpPost.setEntity(entity);
      httpPost.setConfig(requestConfig);

      CloseableHttpResponse response = httpclient.execute(httpPost);

      logger.info(String.format("- response %s", response.getStatusLine()));

      String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
      logger.info(String.format("- message %s", responseString));

      httpclient.close();
      response.close();

      if (responseString != null) {
        FirmBankingBankAccountArsCheckResult result =
            FirmBankingBankAccountArsCheckResult.valueOf(responseString);

        if (result != null) {
          // Only the body's status field decides the outcome: 200 returns true, and any other
          // value raises a 401 carrying the remote error code and message.
          if (result.getStatus() == 200) {
            return true;
          } else {
            throw new ValidatingFailure(401, result.getError_code(), result.getError_message());
          }
        }
      }

      // Reached when the body or its parsed result is null.
      throw new ValidatingFailure(401, "integrated_error", response.getStatusLine().toString());

    } catch (IOException e) {
      e.printStackTrace();
      throw new ValidatingFailure(500, "integrated_error", e.getMessage());
    }
  }
}
