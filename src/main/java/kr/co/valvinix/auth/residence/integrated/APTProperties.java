/*
 * Holds the APT API host and key, read from a Keycloak config scope with same-named environment
 * variables as the fallback.
 */
package kr.co.valvinix.auth.residence.integrated;

import lombok.Builder;
import org.keycloak.Config;

public class APTProperties {
	final public static String API_HOST = "APT_API_HOST";
	final public static String API_KEY = "APT_API_KEY";

	/**
	 * Read once when the class loads, so later environment changes are not seen; null when the
	 * variable is unset.
	 */
	static String defaultApiHost = System.getenv(API_HOST);
	static String defaultApiKey = System.getenv(API_KEY);

	String apiHost;
	String apiKey;

	public static APTProperties valueOf(Config.Scope config) {

		// config.get falls back to the environment value only when the scope has no entry for the
		// key.
		return APTProperties.builder()
				.apiHost(config.get(API_HOST, defaultApiHost))
				.apiKey(config.get(API_KEY, defaultApiKey))
				.build();
	}

	public static APTProperties defaultValueOf() {

		return APTProperties.builder()
				.apiHost(defaultApiHost)
				.apiKey(defaultApiKey)
				.build();
	}

	@Builder
	APTProperties(String apiHost, String apiKey) {
		this.apiHost = apiHost;
		this.apiKey = apiKey;
	}
}
