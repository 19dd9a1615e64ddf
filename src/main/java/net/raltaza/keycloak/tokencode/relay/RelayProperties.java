package net.raltaza.keycloak.tokencode.relay;

import lombok.Builder;

/**
 * Where the message relay is reached: the RELAY_API_HOST environment variable, read once at class
 * load.
 */
public class RelayProperties {
	final public static String API_HOST = "RELAY_API_HOST";

	static String defaultApiHost = System.getenv(API_HOST);

	String apiHost;

	public static RelayProperties defaultValueOf() {

		return RelayProperties.builder()
				.apiHost(defaultApiHost)
				.build();
	}

	@Builder
	RelayProperties(String apiHost) {
		this.apiHost = apiHost;
	}
}
