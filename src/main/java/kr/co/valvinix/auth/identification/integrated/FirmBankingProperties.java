/*
 * Connection settings for the firm-banking API: host, API key, organization code and organization
 * URL. valueOf resolves each one from a Keycloak config scope and falls back to an environment
 * variable. defaultValueOf uses the environment variables alone. The constant names double as both
 * the config keys and the environment variable names.
 */
package kr.co.valvinix.auth.identification.integrated;

import lombok.Builder;

import org.keycloak.Config;

@Builder
public class FirmBankingProperties {

  public static final String API_HOST = "DOZN_FIRM_BANKING_API_HOST";

  public static final String API_KEY = "DOZN_FIRM_BANKING_API_KEY";

  public static final String ORGANIZATION_CODE = "DOZN_FIRM_BANKING_ORGANIZATION_CODE";

  public static final String ORGANIZATION_URL = "DOZN_FIRM_BANKING_ORGANIZATION_URL";

  /**
   * These static defaults are read from the environment once, when the class loads, and are null
   * if the variable is unset. Later changes to the environment are not seen.
   */
  static String defaultApiHost = System.getenv(API_HOST);

  static String defaultApiKey = System.getenv(API_KEY);

  static String defaultOrganizationCode = System.getenv(ORGANIZATION_CODE);

  static String defaultOrganizationUrl = System.getenv(ORGANIZATION_URL);

  String apiHost;

  String apiKey;

  String organizationCode;

  String organizationUrl;

  /**
   * For each setting, a value present in the config scope wins. Otherwise the environment default
   * is used, which may be null.
   */
  public static FirmBankingProperties valueOf(Config.Scope config) {
    return FirmBankingProperties.builder()
        .apiHost(config.get(API_HOST, defaultApiHost))
        .apiKey(config.get(API_KEY, defaultApiKey))
        .organizationCode(config.get(ORGANIZATION_CODE, defaultOrganizationCode))
        .organizationUrl(config.get(ORGANIZATION_URL, defaultOrganizationUrl))
        .build();
  }

  /**
   * No Keycloak config is consulted, so every field is null unless its environment variable was
   * set.
   */
  public static FirmBankingProperties defaultValueOf() {
    return FirmBankingProperties.builder()
        .apiHost(defaultApiHost)
        .apiKey(defaultApiKey)
        .organizationCode(defaultOrganizationCode)
        .organizationUrl(defaultOrganizationUrl)
        .build();
  }
}
