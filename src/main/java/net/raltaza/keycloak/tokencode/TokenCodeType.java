/*
 * Kinds of token code. TokenCodeServiceImpl stores the constant name in the type column and uses
 * the lowercase label in log lines and as the message topic.
 */
package net.raltaza.keycloak.tokencode;

public enum TokenCodeType {
    OTP("otp");

    private final String label;

    TokenCodeType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
