/*
 * Key names for invoice line data. action carries one of the single-letter codes below, and
 * KEY_INVOICE_H_ARRAY names the "inv_h" array.
 */
package com.bridenor.android.dao;

public abstract class InvoiceDetailKey {
    public final static String db="db";
    public final static String invh_id="invh_id";
    public final static String id="id";
    public final static String line="line";
    public final static String item="item";
    public final static String item_desc="item_desc";
    public final static String qty="qty";
    public final static String taxable="taxable";
    /**
     * Unlike the other keys here, cost is not final and can be reassigned at run time.
     */
    public static String cost="cost";
    public final static String price="price";

    public final static String KEY_INVOICE_H_ARRAY="inv_h";
    /**
     * The identifier price_frmted maps to "price_formatted" here, while ItemDetailKey.Detail maps
     * the same identifier to "price_frmted".
     */
    public final static String price_frmted="price_formatted";
    public static final String item_name = "item_name";
    public final static String action="action";
    public final static String action_ADD="A";
    public final static String action_UPDATE="U";
    public final static String action_DELETE="D";
    public final static String cust="cust";
}
