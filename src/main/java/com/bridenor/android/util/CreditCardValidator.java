package com.bridenor.android.util;

public class CreditCardValidator {

    /**
     * Luhn check of the digits in cardNumber (spaces and dashes are ignored); 13 to 19 digits.
     */
    public static boolean validateCard(String cardNumber) {
        String n = cardNumber == null ? "" : cardNumber.replaceAll("[\\s-]", "");
        if (!n.matches("\\d{13,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = n.length() - 1, k = 0; i >= 0; i--, k++) {
            int d = n.charAt(i) - '0';
            if (k % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}
