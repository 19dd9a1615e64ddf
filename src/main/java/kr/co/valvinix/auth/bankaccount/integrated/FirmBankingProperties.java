/*
 * Holds the endpoint host, API key, organization code and organization URL for the remote API.
 * Values come either from a Keycloak Config.Scope or from environment variables. The environment
 * is read once, when the class loads, into static defaults. valueOf looks up each key in the scope
 * and falls back to those defaults; defaultValueOf uses the defaults alone.
 */
package kr.co.valvinix.auth.bankaccount.integrated;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

import org.keycloak.Config;

/**
 * The constructor is package-private, so code outside this package builds instances through the
 * builder or the two factories.
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class FirmBankingProperties {

  /**
   * Each constant serves both as the environment variable name and as the config scope key.
   */
  public final static String API_HOST = "DOZN_FIRM_BANKING_API_HOST";
  public final static String API_KEY = "DOZN_FIRM_BANKING_API_KEY";
  public final static String ORGANIZATION_CODE = "DOZN_FIRM_BANKING_ORGANIZATION_CODE";
  public final static String ORGANIZATION_URL = "DOZN_FIRM_BANKING_ORGANIZATION_URL";

  /**
   * Read during class initialization; a variable that is not set leaves the default null.
   */
  static String defaultApiHost = System.getenv(API_HOST);
  static String defaultApiKey = System.getenv(API_KEY);
  static String defaultOrganizationCode = System.getenv(ORGANIZATION_CODE);
  static String defaultOrganizationUrl = System.getenv(ORGANIZATION_URL);

  public static FirmBankingProperties valueOf(Config.Scope config) {
    return FirmBankingProperties.builder()
        .apiHost(config.get(API_HOST, defaultApiHost))
        .apiKey(config.get(API_KEY, defaultApiKey))
        .organizationCode(config.get(ORGANIZATION_CODE, defaultOrganizationCode))
        .organizationUrl(config.get(ORGANIZATION_URL, defaultOrganizationUrl))
        .build();
  }

  public static FirmBankingProperties defaultValueOf() {
    return FirmBankingProperties.builder()
        .apiHost(defaultApiHost)
        .apiKey(defaultApiKey)
        .organizationCode(defaultOrganizationCode)
        .organizationUrl(defaultOrganizationUrl)
        .build();
  }

  /**
   * These fields are package-private and mutable; the delegator and verifier in this package read
   * them directly.
   */
  String apiHost;
  String apiKey;
  String organizationCode;
  String organizationUrl;
}
