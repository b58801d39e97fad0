/*
 * Holds app-wide settings as public mutable static fields on a class that cannot be instantiated
 * directly, so all code reads and writes one shared copy. Nothing here loads or checks the values.
 * Unset booleans start false, ints start at 0 and Strings start null, apart from the explicit
 * defaults below.
 */
package com.bridenor.android.dao;

public abstract class SystemPreference {

	public static boolean allowAddEditItem;
	public static int customerItem;
	
	public static String job_cust_f1;
	public static String job_cust_f2;
	public static String job_cust_f3;
	public static String job_cust_f4;
	public static String job_cust_f5;
	
	public static boolean enableSign;
	public static boolean enablePrint;
	public static String po_label;
	/**
	 * Starts as an empty string rather than null, unlike the other String fields.
	 */
	public static String usePONo = "";

	public static boolean enableEstimate;
	public static boolean chargeTax;
	public static boolean chargeShipping;
	public static boolean enableStatement;
	public static String currency;
	public static String dateFormat;

	public static boolean enableCustomerAging;

	public static int defSystemItem;
	public static int defSystemPrice;

	public static boolean defUseJob;
	public static int defSystemCompany;
	public static boolean enableReports;
	public static boolean enableReportExport;
	public static boolean enableCredits;
	public static boolean enableRefunds;

	public static boolean enableLogo;
	public static boolean enableMulitpleCompany = false;
	public static boolean enableCharts;
	public static boolean allowSearchCSR_Inv;
	public static boolean allowSearchCSR_Pay;
	public static int defPaymentGateway;
	public static boolean allowDiscount;
	public static boolean editCost;
	public static boolean showProfit;
	public static boolean enableMultiplePrice;
	public static boolean showCost;
	public static int taxRate;
	public static String statementPostSend;
	/**
	 * The only setting here that starts true.
	 */
	public static boolean enableAutoApply = true;
	public static boolean overInvoiceLimit = false;
	public static boolean showAds = false;
	public static String homeMsg;
}
