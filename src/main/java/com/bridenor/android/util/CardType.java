/*
 * Maps a card number's leading digits to a brand and the digit count expected for that brand.
 */
package com.bridenor.android.util;

/**
 * Card brand by number prefix (IIN ranges), with the brand's number length.
 */
public enum CardType {
    AMEX(15), DINERS_CLUB(14), DISCOVER(16), JCB(16), MASTERCARD(16), VISA(16), UNKNOWN(16);

    private final int numberLength;

    CardType(int numberLength) {
        this.numberLength = numberLength;
    }

    public int numberLength() {
        return numberLength;
    }

    public static CardType fromCardNumber(String cardNumber) {
        // Non-digits are stripped so dashed text works; null or empty input gives UNKNOWN.
        String n = cardNumber == null ? "" : cardNumber.replaceAll("\\D", "");
        // Checks run top to bottom and the first matching prefix decides the brand.
        if (n.startsWith("34") || n.startsWith("37")) return AMEX;
        if (n.matches("^(30[0-5]|36|38).*")) return DINERS_CLUB;
        if (n.matches("^(6011|65|64[4-9]).*")) return DISCOVER;
        if (n.startsWith("35")) return JCB;
        if (n.matches("^(5[1-5]|22[2-9]|2[3-6]|27[01]|2720).*")) return MASTERCARD;
        if (n.startsWith("4")) return VISA;
        return UNKNOWN;
    }
}
