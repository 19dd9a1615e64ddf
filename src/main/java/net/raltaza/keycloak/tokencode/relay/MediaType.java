/*
 * Delivery channels of the relay; MessageRelay sends each constant's name, not its label.
 */
package net.raltaza.keycloak.tokencode.relay;

public enum MediaType {
    SMS("sms"),
    PUSH_NOTIFICATION("push_notification");

    private final String label;

    MediaType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
