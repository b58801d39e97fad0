/*
 * String keys used by the data layer for bundle and JSON entries, plus one integer action code;
 * there is no behaviour, only constants.
 */
package com.bridenor.android.dao;

public class CommonKey {

	public static final String KEY_IS_NEW = "isNew";
	public static final String KEY_JSON_DATA = "json_data";
	public static final String KEY_TRANS_TYPE = "trans_type";

	public static final String label="label";
	public static final String value="value";
	public static final String db="db";
	public static final String description = "description";
	/**
	 * cust_id and KEY_CUSTOMER_ID hold the same string "cust_id", so either name reads and writes
	 * the same entry.
	 */
	public static final String cust_id = "cust_id";
	public static final String other_value="other_value";
	public static final String KEY_POSITION_IN_LIST="postion";
    public static final String KEY_CUSTOMER_JSON="jsonCustomer";
    public static final String price = "price";
    public static final String taxable = "taxable";

	public static final String cust_bal = "cust_bal";
    public final static String KEY_CUSTOMER_ID = "cust_id";
    public static final int ACTION_SELECT_CUSTOMER = 425;
}
