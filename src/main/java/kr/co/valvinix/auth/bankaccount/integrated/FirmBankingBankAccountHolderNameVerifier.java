/*
 * Checks whether a given holder name matches the depositor name that the remote API reports for a
 * bank account. verify posts the bank code and account number under a new random transaction id
 * and compares the returned depositor exactly with holderName. A non-200 HTTP status returns
 * false, while I/O or parse errors raise a ValidatingFailure with no code.
 */
package kr.co.valvinix.auth.bankaccount.integrated;

import java.io.IOException;
import java.util.UUID;

import kr.co.valvinix.auth.bankaccount.credentials.data.BankAccountHolderNameCredentialData;
import kr.co.valvinix.auth.bankaccount.integrated.dto.FirmBankingBankAccountHolderNameParams;
import kr.co.valvinix.auth.bankaccount.integrated.dto.FirmBankingBankAccountHolderNameResult;

import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;
import net.raltaza.keycloak.tokencode.impl.TokenCodeServiceImpl;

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

public class FirmBankingBankAccountHolderNameVerifier {

  private static final Logger logger = Logger.getLogger(TokenCodeServiceImpl.class);

  /**
   * Supplies host, key and organization code, read on each verify call.
   */
  private final FirmBankingProperties properties;

  public FirmBankingBankAccountHolderNameVerifier() {
    this.properties = FirmBankingProperties.defaultValueOf();
  }

  public FirmBankingBankAccountHolderNameVerifier(FirmBankingProperties properties) {
    this.properties = properties;
  }

  public boolean verify(BankAccountHolderNameCredentialData credentialData, String holderName)
      throws ValidatingFailure {
    // Logs credentialData through its toString together with the holder name, before the null
    // checks.
    logger.info(String.format("Validating %s holderName %s", credentialData, holderName));

    if (credentialData == null) throw new ValidatingFailure();
    if (holderName == null) throw new ValidatingFailure();

    // A new random UUID is used as org_tr_no on every call, so each inquiry stands alone and is
    // not tied to any token code.
    String uuid = UUID.randomUUID().toString();

    String destUrl = properties.apiHost + "/api/inquireDepositor";
    FirmBankingBankAccountHolderNameParams.FirmBankingBankAccountHolderNameParamsBuilder paramsBuilder =
        FirmBankingBankAccountHolderNameParams.builder()
            .api_key(properties.apiKey)
            .org_code(properties.organizationCode)
            .org_tr_no(uuid);

    // Only the bank code and account are sent; the holder name never leaves this method and is
    // compared locally.
    paramsBuilder
        .bank_code(credentialData.getBankCode())
        .account(credentialData.getBankAccountCode());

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

      // Unlike the ARS delegator, this method tests the HTTP status line rather than a status
      // field in the body, and reports failure by returning false instead of throwing.
      if (response.getStatusLine().getStatusCode() != 200) return false;

      FirmBankingBankAccountHolderNameResult result =
          FirmBankingBankAccountHolderNameResult.valueOf(responseString);

      // contentEquals compares exactly, including case and whitespace: "Kim" against a depositor
      // of "kim" returns false.
      return holderName.contentEquals(result.getDepositor());

    } catch (IOException e) {
      // JSON parse errors land here too, because the parser's exceptions are IOExceptions.
      e.printStackTrace();
      throw new ValidatingFailure();
    }
  }
}
