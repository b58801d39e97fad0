package com.bridenor.android.util;

import com.bridenor.android.dao.SystemPreference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Number and money formats. CommonsDAO.loadSystemPreference sets the currency of the currency
 * formats (and currencySymbol) from SystemPreference.currency.
 */
public class NumberUtil {

    public static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
    public static NumberFormat currencyFormat3Decimal;
    public static String currencySymbol = currencyFormat.getCurrency().getSymbol();

    /**
     * Editable values (prices, quantities): no grouping and a '.' separator, so that
     * Double.parseDouble reads them back.
     */
    public static DecimalFormat decimalFormater = new DecimalFormat("0.00##", DecimalFormatSymbols.getInstance(Locale.US));
    public static DecimalFormat numberFormatMax2 = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));

    static {
        initCurrencyFormat3Decimal();
    }

    public static void initCurrencyFormat3Decimal() {
        currencyFormat3Decimal = NumberFormat.getCurrencyInstance();
        currencyFormat3Decimal.setMinimumFractionDigits(2);
        currencyFormat3Decimal.setMaximumFractionDigits(3);
        try {
            if (SystemPreference.currency != null) {
                currencyFormat3Decimal.setCurrency(Currency.getInstance(SystemPreference.currency));
            }
        } catch (Exception ignored) {
        }
    }

    /** Half-up to 2 places. */
    public static double round(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** Half-up to 3 places. */
    public static double round3(double value) {
        return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).doubleValue();
    }
}
