/*
 * Sends and checks phone-identification OTP codes through a remote firm-banking HTTP API, acting
 * as both the sending and validating hook for token codes. onSending turns the token code's id and
 * its JSON credential data into a POST to the authenticate endpoint. onValidating posts the same
 * id together with the user's code to the check endpoint. The token code id is sent as org_tr_no
 * in both requests, which is what ties a check to its earlier send. Both methods read the host,
 * key and organization settings from one shared properties object.
 */
package kr.co.valvinix.auth.identification.integrated;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import kr.co.valvinix.auth.identification.credentials.data.PhoneIdentificationOtpCredentialData;
import kr.co.valvinix.auth.identification.integrated.dto.FirmBankingPhoneIdentificationOtp;
import kr.co.valvinix.auth.identification.integrated.dto.FirmBankingPhoneIdentificationOtpParams;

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

public class FirmBankingIdentificationTokenCodeDelegator implements SendingDelegator, ValidatingDelegator {

  /**
   * Log lines are written under TokenCodeServiceImpl's logger category, not under this class.
   */
  private static final Logger logger = Logger.getLogger(TokenCodeServiceImpl.class);

  /**
   * Settings come only from environment variables, via defaultValueOf, and are fixed once this
   * object is created.
   */
  private final FirmBankingProperties properties = FirmBankingProperties.defaultValueOf();

  @Override
  public boolean onSending(TokenCodeRepresentation tokenCode, Message message) throws SendingFailure {
    logger.info(String.format("Sent %s %s code to %s", tokenCode.getCredentialType(), tokenCode.getType(), tokenCode.getUri()));

    // The id becomes org_tr_no in the request, so a token code without one cannot be sent.
    if (tokenCode == null || tokenCode.getId() == null) {
      throw new SendingFailure();
    }

    if (tokenCode.getCredentialType() == null) {
      throw new SendingFailure();
    }

    String destUrl = properties.apiHost + "/api/rt/v1/mb/authenticate";
    FirmBankingPhoneIdentificationOtpParams.FirmBankingPhoneIdentificationOtpParamsBuilder paramsBuilder = FirmBankingPhoneIdentificationOtpParams.builder()
        .api_key(properties.apiKey)
        .org_code(properties.organizationCode)
        .cp_title(properties.organizationUrl)
        .org_tr_no(tokenCode.getId());
    try {
      // A token code whose credential data is not valid JSON is reported as a SendingFailure
      // rather than as a parse error.
      PhoneIdentificationOtpCredentialData credentialData = PhoneIdentificationOtpCredentialData.valueOf(tokenCode.getCredentialData());
      paramsBuilder.phone_no(credentialData.getPhoneNumber())
          .carrier(credentialData.getMobileNetworkOperator())
          .subtx_type((credentialData.getIsVirtual() != null && credentialData.getIsVirtual()) ? 'Y' : 'N')
          .name(credentialData.getSubscriberName())
          .identify_no(credentialData.getNationalIdentificationNumber())
          .org_tr_no(tokenCode.getId());
    } catch (JsonProcessingException e) {
      e.printStackTrace();
      throw new SendingFailure();
    }

    // Each call opens and closes its own HTTP client, so nothing is pooled between sends.
    try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
      String params = JsonSerialization.writeValueAsString(paramsBuilder.build());
      HttpEntity entity = new StringEntity(params, "UTF-8");

      // params carry the API key and personal data, so they are not logged
      logger.info(String.format("Set request params for %s", tokenCode.getId()));

      HttpPost httpPost = new HttpPost(destUrl);
      httpPost.setHeader("Accept", "*/*");
      httpPost.setHeader("Content-type", "application/json");
      httpPost.setEntity(entity);
      // Connect, connection-lease and read limits are each 30 000 ms (30 * 1000).
      httpPost.setConfig(RequestConfig.custom()
          .setConnectTimeout(30 * 1000)
          .setConnectionRequestTimeout(30 * 1000)
          .setSocketTimeout(30 * 1000)
          .build());

      CloseableHttpResponse response = httpclient.execute(httpPost);
      logger.info(String.format("- response %s", response.getStatusLine()));

      // The whole response body is read as UTF-8 text so it can be logged.
      String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
      logger.info(String.format("- message %s", responseString));

      httpclient.close();
      response.close();

      // Only a status of exactly 200 counts as sent. Any other status, such as 201 or 500, returns
      // false instead of throwing, while network and I/O errors throw SendingFailure.
      if (response.getStatusLine().getStatusCode() != 200) {
        return false;
      }
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      throw new SendingFailure();
    }
  }

  @Override
  public boolean onValidating(TokenCodeRepresentation tokenCode, String code) throws ValidatingFailure {
    logger.info(String.format("Validating %s %s code to %s", tokenCode.getCredentialType(), tokenCode.getType(), tokenCode.getUri()));

    // Without the id, the check cannot name the transaction that the earlier send opened.
    if (tokenCode == null || tokenCode.getId() == null) {
      throw new ValidatingFailure();
    }

    // Only a null code is rejected here. An empty string is still sent to the API for checking.
    if (code == null) {
      throw new ValidatingFailure();
    }

    String destUrl = properties.apiHost + "/api/rt/v1/mb/authenticate/check";
    // This request carries no phone or subscriber details. The API matches the OTP by org_code and
    // org_tr_no alone.
    FirmBankingPhoneIdentificationOtp.FirmBankingPhoneIdentificationOtpBuilder paramsBuilder = FirmBankingPhoneIdentificationOtp.builder()
        .api_key(properties.apiKey)
        .org_code(properties.organizationCode)
        .org_tr_no(tokenCode.getId())
        .otp(code);
    try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
      String params = JsonSerialization.writeValueAsString(paramsBuilder.build());
      HttpEntity entity = new StringEntity(params, "UTF-8");

      // params carry the API key and the OTP, so they are not logged
      logger.info(String.format("Set request params for %s", tokenCode.getId()));

      HttpPost httpPost = new HttpPost(destUrl);
      httpPost.setHeader("Accept", "*/*");
      httpPost.setHeader("Content-type", "application/json");
      httpPost.setEntity(entity);
      // These are the same 30-second connect, lease and read limits that the send request uses.
      httpPost.setConfig(RequestConfig.custom()
          .setConnectTimeout(30 * 1000)
          .setConnectionRequestTimeout(30 * 1000)
          .setSocketTimeout(30 * 1000)
          .build());

      CloseableHttpResponse response = httpclient.execute(httpPost);
      logger.info(String.format("- response %s", response.getStatusLine()));

      String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
      logger.info(String.format("- message %s", responseString));

      httpclient.close();
      response.close();

      // Only HTTP 200 means the code was accepted. Every other status means a rejected code, and
      // only I/O errors throw.
      switch (response.getStatusLine().getStatusCode()) {
      case 200:
        return true;
      default:
        return false;
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw new ValidatingFailure();
    }
  }
}
