package net.raltaza.keycloak.phone.util;

public class HashUtils {
    public static String toSixCharacters(String input) {
        String allowedSymbols = "";
        char[] hash = new char[6];
        // Fold the input into six characters by XOR
        for (int i = 0; i < input.length(); i++) {
            hash[i % 6] = (char) (hash[i % 6] ^ input.charAt(i));
        }
        // Map each folded value onto the allowed symbol set
        for (int i = 0; i < 6; i++) {
            hash[i] = allowedSymbols.charAt(hash[i] % allowedSymbols.length());
        }
        return String.valueOf(hash);
    }
}
