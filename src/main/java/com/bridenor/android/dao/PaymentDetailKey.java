/*
 * String keys for payment JSON data. They cover customer, company, payment header and detail
 * arrays, amounts and applications, send options, refunds and card fields.
 */
package com.bridenor.android.dao;

public abstract class PaymentDetailKey {

	
	public final static String cust="cust";
	public final static String comp="comp";
	public final static String pay_id="pay_id";
	public final static String id="id";
	public final static String pay_no="pay_no";
	public final static String send_rcpt="send_rcpt";
	public final static String status="status";
	public final static String date="date";
	public final static String amt="amt";
	/**
	 * pay_h and pay_d ("pay_h", "pay_d") are different keys from payh and payd ("payh", "payd")
	 * declared further down; each pair must be used with the JSON that carries it.
	 */
	public final static String pay_h="pay_h";
	public final static String pay_d="pay_d";
	public final static String pay_amt="pay_amt";
	public final static String inv_apl="inv_apl";
	public final static String man_apl="man_apl";
	public final static String pay_tot="pay_tot";
	public final static String pay_tot_apl="pay_tot_apl";
	public final static String chk_date="chk_date";
	public final static String paid="paid";
	public final static String method="method";
	public final static String email_stat = "email_stat";
	/**
	 * The trailing underscore is needed because void is a Java keyword; the key's value is plain
	 * "void".
	 */
	public final static String void_="void";
	public final static String send_email="send_email";
	public final static String send_mail="send_mail";
	public final static String send_fax="send_fax";
	public final static String ref_no="ref_no";
	public final static String apl="apl";
	public final static String send_fax_no="send_fax_no";
	public static final String note = "note";
	public static final String trans_t = "trans_t";
	public static final String payd = "payd";
	public static final String payh = "payh";
	public static final String refund = "refund";
	public static final String ref_tot="ref_tot";
	public static final String ref_id="ref_id";
    public static final String send_email_add = "send_email_add";
    public static final String csr = "csr";
    public static final String inv_id = "inv_id";
    public static final String invh_id = "invh_id";
    public static final String payh_id = "payh_id";
    public static final String cc_add_no = "cc_add_no";
    /**
     * Five card-related keys declared on one line, each holding its own name as its value.
     */
    public static final String cc_no = "cc_no", cc_cvv = "cc_cvv", cc_exp = "cc_exp", cc_name = "cc_name", cc_zip = "cc_zip";
    public static final String cc_res = "cc_res";
}
