/*
 * Builds JSON request bodies for a set of server actions and posts each one with
 * HttpBlockingPostRequest.doPost. Most methods put their parameters into a small JSONObject and
 * pass it to getNewSIRequest. That method nests the object under a short action code and adds the
 * uid, did, sid and db values read from the User singleton. The login and signup calls instead
 * wrap their data under "lo" or "sg" and add none of those session fields. Older methods return
 * the raw response string, or null on a JSON error, while newer ones wrap the result with
 * Response.from; doLogin, signup, deleteRecord and fetchItemQuantity let JSONException reach the
 * caller.
 */
package com.bridenor.android.dao;

import android.content.Context;
import android.text.TextUtils;

import com.bridenor.android.activities.OnTrackLoginActivity;
import com.bridenor.android.http.HttpBlockingPostRequest;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.util.Constants.DB.SyntData.RecordType;
import com.bridenor.android.util.DateUtils;
import com.parse.ParseInstallation;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreetInvoiceAPI {

	/**
	 * this function builds and calls open invoice api
	 * @param custId
	 * @param transType
	 * @param payId
	 * @return response string, or null on failure
	 */
	public static String getOpenInvoices(String custId, String transType, String payId) {
		try {
			// Example: custId "12", payId "7" and transType "INV" become
			// {"ap":{"cust_id":"12","pay_id":"7","trans_t":"INV","uid":…,"did":…,"sid":…,"db":…}}
			// once getNewSIRequest adds the session fields.
			JSONObject dataObj = new JSONObject().put("cust_id", custId)
					.put("pay_id", payId).put("trans_t", transType);
			JSONObject siRequest = getNewSIRequest("ap", dataObj);
			return new HttpBlockingPostRequest().doPost(siRequest.toString());
		} catch (JSONException e) {
			// A JSON error is only logged, and the method then falls through to return null
			// without posting anything.
			e.printStackTrace();
		}
		return null;
	}
	
	public static String copyInvoice(String invId, String custId, String type) {
		try {
			// custId is sent as cust_id_new, not as the cust_id key the other calls use, under
			// action "ci".
			JSONObject dataObj = new JSONObject()
			.put("cust_id_new", custId)
			.put("inv_id", invId)
			.put("type", type);
			JSONObject siRequest = getNewSIRequest("ci", dataObj);
			return new HttpBlockingPostRequest().doPost(siRequest.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**	
	 * this function builds and calls login api
	 * @return response string, or null on failure
	 */
	public static String login(String oa_Code, String oaId, String oaEmail, String oaProv, String cv) {
		try {
			
			// Login skips getNewSIRequest, so the body is only {"lo":{...}} with no uid, sid or
			// db. The device id from User and the Parse installation id sent as apid are the only
			// values not passed in by the caller.
			User user = User.getInstance();
			JSONObject dataObj = new JSONObject();
			JSONObject lo = new JSONObject();
			
			lo.put("d",
					user.getDeviceId())
					.put("oa_id", oaId)
					.put("oa_code", oa_Code)
					.put("oa_email", oaEmail)
					.put("oa_prov", oaProv)
					.put("os", OnTrackLoginActivity.getOsString())
					.put("cv", cv)
					.put("apid", ParseInstallation.getCurrentInstallation().getInstallationId());
			
			dataObj.put("lo", lo);

			// The body is posted directly, so no session fields are added to it.
			return new HttpBlockingPostRequest().doPost(dataObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * this method is used in social signup
	 * @param fn
	 * @param ln
	 * @param em
	 * @param oa_Code
	 * @param oaId
	 * @param oaprov
	 * @param cv
	 * @param sgObj
	 * @return response string, or null on failure
	 */
	public static String signUpViaSocial(String fn, String ln, String em,
			String oa_Code, String oaId, String oaprov, String cv, JSONObject sgObj) {

		try {
			User user = User.getInstance();
			// work on a copy so the caller's object stays unchanged
			JSONObject sgObject = new JSONObject(sgObj.toString());

			// oa_email is filled from em, so it always carries the same value as em. put replaces
			// any keys of the same name that were already in the copied sgObj.
			sgObject.put("fn", fn).put("ln", ln).put("em", em)
					.put("os", OnTrackLoginActivity.getOsString())
					.put("did", user.getDeviceId())
					.put("loc", Locale.getDefault().toString())
					.put("oa_id", oaId).put("oa_code", oa_Code)
					.put("oa_email", em).put("oa_prov", oaprov);

			JSONObject dataObj = new JSONObject()
					.put("sg", sgObject);

			return new HttpBlockingPostRequest().doPost(dataObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Convenience form for actions that take no parameters. The null makes the two-argument form
	 * start from an empty object, as syncPaymentGateways relies on.
	 */
	public static JSONObject getNewSIRequest(String transCode) {
		return getNewSIRequest(transCode, null);
	}

	/**
	 * this function is used to build a request object and inject fixed
	 * parameters in it.
	 * 
	 * @param transCode
	 *            : transaction code for request
	 * @param addRequest
	 *            : additional parameters to add to generated request
	 */

	public static JSONObject getNewSIRequest(String transCode,
			JSONObject addRequest) {
		// The caller's addRequest is filled in place and then nested under transCode, so the
		// caller's object also ends up holding uid, did, sid and db. Any key of those names that
		// the caller supplied is overwritten. Example: "ts" with {"details":[…]} yields
		// {"ts":{"details":[…],"uid":…,"did":…,"sid":…,"db":…}}.
		JSONObject dataObj = new JSONObject();
		try {
			// A null addRequest is replaced so that the session fields still have an object to go
			// into.
			if (addRequest == null)
				addRequest = new JSONObject();
			User user = User.getInstance();
			dataObj.put(
					transCode,
					addRequest.put("uid", user.getUid())
							.put("did", user.getDeviceId())
							.put("sid", user.getSid())
							.put("db", user.getDbVer()));
		} catch (Exception e) {
			// The single put on dataObj runs last, so dataObj stays empty whenever anything before
			// it throws. The failure is only logged.
			e.printStackTrace();
		}
		return dataObj;
	}

	/**
	 * sends the ts request
	 * 
	 * @param details
	 * @return String as response
	 */

	public static String saveReorderedList(JSONArray details) {
		try {
			JSONObject dataObj = new JSONObject();
			// The array goes in under "details", whereas saveInventory uses "det".
			dataObj.put("details", details);
			JSONObject siRequest = getNewSIRequest("ts", dataObj);
			return new HttpBlockingPostRequest().doPost(siRequest.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String paymentViaCreditCard(String string) {
		try {
			// The string must already be a JSON object; malformed text throws JSONException and
			// the method returns null without posting.
			JSONObject ccObj = new JSONObject(string);
			JSONObject siRequest = getNewSIRequest("cc", ccObj);
			return new HttpBlockingPostRequest().doPost(siRequest.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String deleteObject(String objId, String portalId) {
		try {
			JSONObject newSIReq = new JSONObject();
			// This is the same payload as deleteGenericData, but it returns the raw string, and
			// any exception, not only a JSON error, yields null.
			newSIReq.put("obj_code", objId).put("action", "D").put("obj_id",
					portalId);
			JSONObject request = StreetInvoiceAPI
					.getNewSIRequest("te", newSIReq);
			return (new HttpBlockingPostRequest()).doPost(request.toString());

		} catch (Exception e) {
			return null;
		}
	}

	public static String refund(String payId, String amount, String reason) {
		try {
			JSONObject newSIReq = new JSONObject();
			// amount and reason are sent exactly as given, with no checking here.
			newSIReq.put("amt", amount).put("ref_reason", reason)
					.put("pay_id", payId);
			JSONObject request = StreetInvoiceAPI
					.getNewSIRequest("rc", newSIReq);
			return (new HttpBlockingPostRequest()).doPost(request.toString());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * gets tokenize request
	 * @param gatewayName
	 * @param cust
	 * @param saveCard
	 * @param amount
	 * @return response object, or null on failure
	 */
	public static JSONObject getTokenizeCard(String gatewayName, String cust,
			boolean saveCard, String amount) {
		try {
			JSONObject newSIReq = new JSONObject();
			// When saveCard is false, cust is null and JSONObject.put removes the key, so "cust"
			// is left out of the request entirely.
			newSIReq.put("gateway", gatewayName)
					.put("save_card", CommonsDAO.toString(saveCard))
					.put("cust", !saveCard ? null : cust).put("amt", amount);
			JSONObject request = StreetInvoiceAPI.getNewSIRequest("tc",
					newSIReq);
			String out = (new HttpBlockingPostRequest()).doPost(request
					.toString());
			// The response text is parsed into a JSONObject. Any exception along the way,
			// including unparseable output, is logged and becomes null.
			return new JSONObject(out);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * delete picks type "D"; otherwise "U". JSONException goes to the caller instead of
	 * being caught here.
	 */
	public static String deleteRecord(String objCode, String objId, boolean delete) throws JSONException {
		JSONObject newSIReq = new JSONObject();
		newSIReq.put("obj_code", objCode).put("obj_id", objId).put("type", delete ? "D" : "U");
		JSONObject request = StreetInvoiceAPI.getNewSIRequest("od", newSIReq);
		return (new HttpBlockingPostRequest()).doPost(request.toString());
		
		
	}

	public static String fetchItemQuantity() throws JSONException {
		JSONObject newSIReq = new JSONObject();
		// The location id is fixed at "0", so callers cannot choose a location.
		newSIReq.put("loc_id", "0");
		JSONObject request = StreetInvoiceAPI.getNewSIRequest("sl", newSIReq);
		return (new HttpBlockingPostRequest()).doPost(request.toString());
	}

	/**
	 * Credential login builds the same "lo" wrapper as login, but sends u, p and ac in place of
	 * the oa_* fields and reads cv from CommonUtils.getCurrentVersion. JSON errors propagate to
	 * the caller.
	 */
	public static String doLogin(Context context, String action, String uName, String password, String os) throws JSONException {
		JSONObject dataObj = new JSONObject();
		JSONObject lo = new JSONObject();
		
		
		lo.put("u",
				uName)
				.put("p", password)
				.put("d", User.getInstance().getDeviceId())
				.put("os", os)
				.put("ac", action)
				.put("cv", CommonUtils.getCurrentVersion(context))
				.put("apid", ParseInstallation.getCurrentInstallation().getInstallationId());
		
		dataObj.put("lo", lo);
		
		return new HttpBlockingPostRequest().doPost(dataObj.toString());
	}

	/**
	 * Unlike signUpViaSocial, this method adds os, did and loc straight into the caller's
	 * sgObject, so the caller sees those keys afterwards. JSON errors propagate.
	 */
	public static String signup(JSONObject sgObject) throws JSONException {
		sgObject
		.put("os", OnTrackLoginActivity.getOsString())
		.put("did", User.getInstance().getDeviceId())
		.put("loc", Locale.getDefault().toString());
		
		JSONObject dataObj = new JSONObject()
		.put("sg", sgObject);
			
		return new HttpBlockingPostRequest().doPost(dataObj.toString());
	}
	
	/**
	 * saves inventory changes
	 * @param detailsArray
	 * @return response string, or null on failure
	 */
	public static String saveInventory(JSONArray detailsArray) {
		try {
			JSONObject dataObj = new JSONObject();
			
			// The details go under "det", and the request is sent as action "sa".
			dataObj.put("det", detailsArray);
			
			JSONObject siRequest = StreetInvoiceAPI.getNewSIRequest("sa", dataObj);
			return new HttpBlockingPostRequest().doPost(siRequest.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds the "sd" request. Example: with fullsync true, every *_date_s is sent as "" and full
	 * as "1". With fullsync false, each last stored timestamp is read from SyncDAO and full is
	 * "0". updateTrans maps to trans_chk "1" or "0".
	 */
	public static Response syncStatic(boolean fullsync, boolean updateTrans, String cv) {
		
		String item_date_s = "";
		String item_price_date_s = "";
		String jobs_date_s = "";
		String cust_date_s = "";
		String del_date_s = "";
		
		if (! fullsync ) {
			item_date_s = SyncDAO.getLastTimeStamp(RecordType.ITEM);
			item_price_date_s = SyncDAO.getLastTimeStamp(RecordType.ITEM_PRICE);
			jobs_date_s = SyncDAO.getLastTimeStamp(RecordType.JOBS);
			cust_date_s = SyncDAO.getLastTimeStamp(RecordType.CUSTOMER);
			del_date_s = SyncDAO.getLastTimeStamp(RecordType.DELETED_OBJECT);
		}
		
		JSONObject dataObj = new JSONObject();
		try {
			dataObj.put("ver", User.getInstance().getVer())
			.put("item_date_s", item_date_s)
			.put("item_price_date_s", item_price_date_s)
			.put("jobs_date_s", jobs_date_s)
			.put("cust_date_s", cust_date_s)
			.put("del_date_s", del_date_s)
			.put("full", fullsync ? "1" : "0")
			.put("trans_chk", updateTrans ? "1" : "0")
			.put("cv", cv);
			
		} catch (JSONException e) {
			// A JSON error is logged, and the partly filled dataObj is still sent.
			e.printStackTrace();
		}
		JSONObject siRequest = StreetInvoiceAPI.getNewSIRequest("sd", dataObj);
		return Response.from(new HttpBlockingPostRequest().doPost(siRequest.toString()));
	}
	
	/**
	 * request sync invoices
	 */
	public static Response syncTransactionInvoices(boolean fullSync, String days) {
		
		JSONObject dataObj = new JSONObject();
		try {
			// full is always "1" here. fullSync only decides days, which is "-1" for a full sync
			// and the caller's value otherwise.
			dataObj.put("full", "1")
			.put("days", fullSync ? "-1" : days);
			
		} catch (JSONException e) {
		}
		// JSON errors above are swallowed silently, so the request goes out with whatever keys
		// were set.
		JSONObject siRequest = StreetInvoiceAPI.getNewSIRequest("yi", dataObj);
		return Response.from(new HttpBlockingPostRequest().doPost(siRequest.toString()));
	}
	
	/**
	 * request sync payments
	 */
	public static Response syncTransactionPayments(boolean fullSync, String days) {
		
		JSONObject dataObj = new JSONObject();
		try {
			// Mirrors syncTransactionInvoices but is sent as action "yp" instead of "yi".
			dataObj.put("full", "1")
			.put("days", fullSync ? "-1" : days);
			
		} catch (JSONException e) {
		}
		JSONObject siRequest = StreetInvoiceAPI.getNewSIRequest("yp", dataObj);
		return Response.from(new HttpBlockingPostRequest().doPost(siRequest.toString()));
		
	}
	
	public static Response syncPaymentsLatest(String time_stamp) {
		JSONObject siRequest = null;
		try {
			// Incremental form of the "yp" request: full "0", days "0", and the caller's
			// time_stamp as date.
			siRequest = StreetInvoiceAPI.getNewSIRequest("yp", new JSONObject().put("full", "0")
					.put("date", time_stamp).put("days", "0"));
		} catch (JSONException e) {
		}
		return Response.from(new HttpBlockingPostRequest().doPost(siRequest));
	}
	
	public static Response syncInvoicesLatest(String time_stamp) {
		JSONObject siRequest = null;
		try {
			
			// Besides the date, this sends the last stored timestamps for items, item prices, jobs
			// and customers. Unlike syncStatic, it leaves out the deleted-object timestamp.
			String item_date_s = SyncDAO.getLastTimeStamp(RecordType.ITEM);
			String item_price_date_s = SyncDAO.getLastTimeStamp(RecordType.ITEM_PRICE);
			String jobs_date_s = SyncDAO.getLastTimeStamp(RecordType.JOBS);
			String cust_date_s = SyncDAO.getLastTimeStamp(RecordType.CUSTOMER);
			
			
			JSONObject dataObj = new JSONObject();
			dataObj.put("full", "0")
			.put("date", time_stamp).put("days", "0")
			.put("item_date_s", item_date_s)
			.put("item_price_date_s", item_price_date_s)
			.put("jobs_date_s", jobs_date_s)
			.put("cust_date_s", cust_date_s);
			
			siRequest  = getNewSIRequest("yi", dataObj);
		} catch (JSONException e) {
		}
		return Response.from(new HttpBlockingPostRequest().doPost(siRequest));
	}
	
	public static Response registerAPID(String installationId) {
		JSONObject siRequest = null;
		try {
			// Sends the given installation id under action "pi". login and doLogin instead read
			// apid from ParseInstallation themselves.
			siRequest = StreetInvoiceAPI.getNewSIRequest("pi", new JSONObject()
					.put("apid", installationId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from(new HttpBlockingPostRequest().doPost(siRequest));
	}

	public static Response isEmailAlreadyRegister(String email, boolean isResetEmail) {
		JSONObject siRequest = null;
		try {
			siRequest = StreetInvoiceAPI.getNewSIRequest("ve", new JSONObject()
					.put("em", email).put("send_acct", isResetEmail ? "1" : "0"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from(new HttpBlockingPostRequest().doPost(siRequest));
	}

	public static Response saveInstallReferrer(String referrer) {
		JSONObject siRequest = null;
		try {
			siRequest = StreetInvoiceAPI.getNewSIRequest("ar", new JSONObject()
					.put("url", referrer));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from(new HttpBlockingPostRequest().doPost(siRequest));
	}

	public static Response makeSDRequest(boolean loadSystemPreferencesOnly, String version) {
		JSONObject siRequest = null;
		try {
			// Reads the same stored timestamps as an incremental syncStatic plus the saved-cards
			// one, which is sent as c_card_date_s. full is always "0".
			String item_date_s = SyncDAO.getLastTimeStamp(RecordType.ITEM);
			String item_price_date_s = SyncDAO
					.getLastTimeStamp(RecordType.ITEM_PRICE);
			String jobs_date_s = SyncDAO.getLastTimeStamp(RecordType.JOBS);
			String cust_date_s = SyncDAO.getLastTimeStamp(RecordType.CUSTOMER);
			String deleted_date_s = SyncDAO
					.getLastTimeStamp(RecordType.DELETED_OBJECT);
			String cardsDate = SyncDAO.getLastTimeStamp(RecordType.SAVED_CARDS);
			
			JSONObject own = new JSONObject();
			
			own.put("ver", User.getInstance().getVer())
			.put("cv", version)
			.put("item_date_s", item_date_s)
			.put("item_price_date_s", item_price_date_s)
			.put("jobs_date_s", jobs_date_s)
			.put("cust_date_s", cust_date_s)
			.put("c_card_date_s", cardsDate)
			.put("del_date_s", deleted_date_s)
			.put("full", "0");
			
			siRequest = StreetInvoiceAPI.getNewSIRequest("sd", own);
			
			
			if (loadSystemPreferencesOnly) {
				// pref_only is added to the outer object, beside the "sd" entry rather than inside
				// it, for example {"sd":{...},"pref_only":"1"}.
				siRequest.put("pref_only", "1");
			}
		} catch (Exception e) {
			// Any exception is logged. siRequest then holds whatever was assigned before it, which
			// is null if getNewSIRequest was not reached.
			e.printStackTrace();
		}
		return Response.from(new HttpBlockingPostRequest().doPost(siRequest));
	}

	public static Response syncData(String syncAction, String full, String date) {
		
		JSONObject siRequest = null;
		try {
			// The action code comes from the caller, so this one method can issue any sync request
			// that takes full, date and days.
			siRequest = getNewSIRequest(syncAction, new JSONObject().put("full", full)
					.put("date", date).put("days", "0"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from((new HttpBlockingPostRequest()).doPost(siRequest));
	}

	public static Response reportError(String object, String actionCode,
			String typeCode, String status_text) {

		JSONObject siRequest = null;
		try {
			// The parameters are renamed on the way: object becomes que_id, actionCode becomes
			// org_req, typeCode becomes org_res and status_text becomes error.
			siRequest = getNewSIRequest("qe",
					new JSONObject()
							.put("que_id",
									object)
							.put("org_req", actionCode)
							.put("org_res", typeCode)
							.put("error", status_text));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from((new HttpBlockingPostRequest()).doPost(siRequest));
	
	}

	public static Response fetchCustomerJobs(String custId) {
		JSONObject siRequest = null;
		try {
			siRequest = getNewSIRequest("jl", new JSONObject().put("cust_id", custId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from((new HttpBlockingPostRequest()).doPost(siRequest));
	}

	public static Response fetchAgingReports(String com_id, String jobId, String custId, 
			boolean showInvoiceDetail, String output) {
		JSONObject siRequest = null;
		try {
			siRequest = getNewSIRequest("ra", 
					new JSONObject().put("comp_id", com_id).put("job_id", jobId)
					.put("cust_id", TextUtils.isEmpty(custId) ? "0" : custId)
					.put("show_inv_det", CommonsDAO.toString(showInvoiceDetail)).put("output", output));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from((new HttpBlockingPostRequest()).doPost(siRequest));
	}

	public static Response fetchSalesTaxReport(String com_id, String tax_id, String custId,
			String jobId, Date from, Date to, String group, String output) {
		JSONObject siRequest = null;
		try {
			siRequest = getNewSIRequest("rt", 
					new JSONObject().put("comp_id", com_id).put("tax_id", tax_id)
					.put("cust_id", TextUtils.isEmpty(custId) ? "0" : custId)
					.put("job_id", jobId).put("f_date", DateUtils.apiDateFormat.format(from))
					.put("t_date", DateUtils.apiDateFormat.format(to))
					.put("group", group).put("output", output));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from((new HttpBlockingPostRequest()).doPost(siRequest));
	}

	public static Response fetchPaymentReport(String comp_id, String custId,
			String paymentType, String apGateway, Date from, Date to,
			boolean showPayDetail, String grpField, String output) {
		JSONObject siRequest = null;
		try {
			siRequest = getNewSIRequest("rp", 
					new JSONObject().put("comp_id", TextUtils.isEmpty(comp_id) ? "0" : comp_id)
					.put("p_method_id", TextUtils.isEmpty(paymentType) ? "0" : paymentType)
					.put("cust_id", TextUtils.isEmpty(custId) ? "0" : custId)
					.put("p_gateway_id", TextUtils.isEmpty(apGateway) ? "0" : apGateway)
					.put("f_date", DateUtils.apiDateFormat.format(from))
					.put("t_date", DateUtils.apiDateFormat.format(to)).put("show_pay_det", showPayDetail ? "1" : "0")
					.put("group_id", grpField).put("output", output));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from((new HttpBlockingPostRequest()).doPost(siRequest));
	}

	public static Response fetchGenericTableData(String objCode) {
		JSONObject siRequest = null;
		try {
			siRequest = getNewSIRequest("tl", new JSONObject().put("obj_code", objCode));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from((new HttpBlockingPostRequest()).doPost(siRequest));
	}

	public static Response syncPaymentGateways() {
		// Sends only the session fields, under "yg".
		return Response.from(new HttpBlockingPostRequest().doPost(getNewSIRequest("yg")));
	}

	public static Response getSignature(String objCode, String objId) {
		JSONObject siRequest = null;
		try {
			// Shares action "gm" with getLogoFromServer, which fixes obj_code to "COMP".
			siRequest = getNewSIRequest("gm", new JSONObject().put("obj_code", objCode).put("obj_id", objId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from(new HttpBlockingPostRequest().doPost(siRequest));
	}

	public static Response searchPayments(JSONObject dataObj) {
		// The caller's dataObj is sent as it is and gains the session fields in place. A null
		// dataObj is replaced by an empty one inside getNewSIRequest.
		return Response.from(new HttpBlockingPostRequest().doPost(getNewSIRequest("sp", dataObj)));
	}
	
	public static Response searchInvoices(JSONObject dataObj) {
		return Response.from(new HttpBlockingPostRequest().doPost(getNewSIRequest("si", dataObj)));
	}

	public static Response getPaymentDetails(String id) {
		JSONObject siRequest = null;
		try {
			siRequest = getNewSIRequest("dp", new JSONObject().put("pay_id", id));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from(new HttpBlockingPostRequest().doPost(siRequest));
	}

	public static Response getCustomerAging(String custId) {
		JSONObject siRequest = null;
		try {
			// Uses the same "ba" action as getCustomerBalance, with aging "1" added.
			siRequest = getNewSIRequest("ba", new JSONObject().put("cust_id", custId).put("aging", "1"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from(new HttpBlockingPostRequest().doPost(siRequest));
	}

	public static Response getLogoFromServer(String comp_id) {
		JSONObject siRequest = null;
		try {
			siRequest = getNewSIRequest("gm", new JSONObject().put("obj_code", "COMP").put("obj_id", comp_id));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from(new HttpBlockingPostRequest().doPost(siRequest));
	}

	public static Response getCustomerBalance(String portalId) {
		JSONObject siRequest = null;
		try {
			siRequest = getNewSIRequest("ba", new JSONObject().put("cust_id", portalId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from(new HttpBlockingPostRequest().doPost(siRequest));
	}

	public static Response deleteGenericData(String objCode, String portalId) {
		JSONObject siRequest = null;
		try {
			siRequest = getNewSIRequest("te", 
					new JSONObject().put("obj_code", objCode).put("action", "D").put("obj_id", portalId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from(new HttpBlockingPostRequest().doPost(siRequest));
	}

	public static Response saveGenericData(JSONObject dataObj) {
		// Saving shares action "te" with the delete calls. Here the caller's dataObj supplies
		// every field except the session ones.
		return Response.from(new HttpBlockingPostRequest().doPost(getNewSIRequest("te", dataObj)));
	}

	public static Response getInvoiceDetail(String portalId) {
		JSONObject siRequest = null;
		try {
			siRequest = getNewSIRequest("di", new JSONObject().put("inv_id", portalId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from(new HttpBlockingPostRequest().doPost(siRequest));
	}

	public static Response getIndustryList(String cv) {
		JSONObject siRequest = null;
		try {
			// Sends the OS string and the caller's cv along with the session fields.
			siRequest = getNewSIRequest("il", new JSONObject().put("os", OnTrackLoginActivity.getOsString()).put("cv", cv));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.from(new HttpBlockingPostRequest().doPost(siRequest));
	}
	
}
