/*
 * Key names for item JSON. The nested Detail class groups the keys for an item's price entries.
 */
package com.bridenor.android.dao;

public abstract class ItemDetailKey {
    public final static String item_id= "item_id";
    public final static String item_price= "item_price";
    public final static String item= "item";
    public final static String action="action";
    public final static String desc="desc";
    public final static String tax="tax";
    public final static String item_id_bb="item_id_bb";
    public final static String active="active";
    public final static String cat="cat";
    public final static String item_c="item_c";
    public final static String cost="cost";

    /**
     * Detail's item_id repeats the outer item_id value, and its price_frmted value differs from
     * InvoiceDetailKey's, so the two formatted-price keys are not interchangeable.
     */
    public static class Detail{
        public final static String price_id="price_id";
        public final static String price_id_bb="price_id_bb";
        public final static String item_id="item_id";
        public final static String price="price";
        public final static String price_frmted="price_frmted";
        public final static String price_l_id="price_l_id";
        public static final String price_l_name = "price_l_name";
    }
}
