/*
 * Collects the shared string and integer constants the app uses, grouped by area into nested
 * classes. The groups cover storage keys, request parameter and method codes, reply field names,
 * database table and column names, single-letter status codes, and a few enums. No logic runs
 * here. Every final field set from a literal or another constant is a compile-time constant, so
 * javac copies its value into each class that reads it. A few fields are static but not final, so
 * their values are read at run time. Some constants are defined from others, so each of those
 * pairs always holds the same text.
 */
package com.bridenor.android.util;

/**
 * Every member is static, so each value is read through the class name, for example
 * Constants.Request.Sync.full, and no instance is needed.
 */
public class Constants {
    /**
     * The string value, not the field name, is the key. Renaming a field is harmless, but changing
     * its text means anything saved under the old text no longer matches.
     */
    public static final String KEY_PASSWORD = "key_password";
    public static final String KEY_USER_NAME = "key_username";
    public static final String KEY_ACCOUNT = "key_account";
    public static final String KEY_SERVER = "key_server";

    /**
     * Both values begin with a slash. Appending one to a base path that already ends in a slash
     * doubles it, for example "base/" + "/reports" gives "base//reports".
     */
    public static final String SIGNATURE_DIRECTORY = "/signatures";
    public static final String REPORT_DIRECTORY = "/reports";

    /**
     * "N" also appears as Email.NOT_SENT, MailPost.NO and SystemSendMailPost.NO. A raw "N"
     * therefore cannot show which meaning a field carries, so compare it against the constant of
     * the group it belongs to.
     */
    public static final String YES = "Y";
    public static final String NO = "N";

    public static final String parseDeviceInfo = "deviceInfo";

    public static final String SAVED_WAIT_MODE = "saved_wait_mode";

    /**
     * The three dialog ids 1, 10 and 110 are distinct. A new id should differ from all three, or
     * comparisons against these constants can no longer tell the dialogs apart.
     */
    public static final int ALERT_DIALOG_SAVE_OR_DISCARD = 1;
    public static final int ALERT_DIALOG_CAN_NOT_OPEN_PDF = 10;
    public static final int ALERT_DIALOG_PRINT_RESPONSE_ERROR = 110;

    /**
     * All EXTRA_ and ARG_ texts in this class are distinct from each other, including ARG_CUST_ID
     * further down. A new key must not reuse any of them.
     */
    public static final String EXTRA_LOGIN_PASSED = "login_key_passed";
    public static final String ARG_SEARCH_MODE = "arg_search_mode";
    public static final String ARG_TAB_POSITION = "arg_tab_position";
    public static final String ARG_TAB_TITLE = "arg_tab_title";
    public static final String ARG_QUERY = "arg_query";
    /**
     * TAG_PROGRESS is the only tag-style value here. It uses the "tag_" prefix rather than "arg_".
     */
    public static final String TAG_PROGRESS = "tag_common_progress";
    public static final String ARG_TRANS_TYPE = "arg_trans_type";
    public static final String ARG_TAB_FILTER = "arg_tab_filter";
    public static final String ARG_SORT_ORDER = "arg_sort_order";
    public static final String ARG_SORT_BY = "arg_sort_by";
    public static final String ARG_BALANCE_AS_SUMMARY = "arg_balance_as_summary";
    public static final String ARG_UNAPPLIED_AS_SUMMARY = "arg_unapplied_as_summary";

    /**
     * The value 1001 does not coincide with any of the dialog ids above (1, 10, 110).
     */
    public static final int REQUEST_STORAGE_PERMISSION = 1001;

    /**
     * "arg_cust_id" is a different key from Customer.cust_id and Request.Chart.cust_id. Only those
     * two share the text "cust_id".
     */
    public static final String ARG_CUST_ID = "arg_cust_id";

    public static final int MAX_DIGIT = 12;
    public static final int MAX_DECIMAL = 3;

    /**
     * UTF_8 and ENCODING_UTF8 hold the same charset name. Every Java runtime is required to
     * support "UTF-8", so either field can be passed wherever a charset name is expected.
     */
    public final static String UTF_8 = "UTF-8";
    public static final String ENCODING_UTF8 = "UTF-8";
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_TITLE = "extra_title";

    // Generic Keys
    public static final int COMPANY_LOGO_LOAD_SIZE = 800;
    /**
     * COMPANY_LOGO_MAX_SIZE (177) is smaller than COMPANY_LOGO_LOAD_SIZE (800). The two are
     * independent constants, so changing one does not move the other.
     */
    public static final int COMPANY_LOGO_MAX_SIZE = 177;

    public static final int IMAGE_QUALITY = 80;
    /**
     * img_id has the same text as Request.GetMedia.img_id, but the two are declared separately.
     * Editing one alone makes them differ.
     */
    public static final String img_64 = "img_64";
    public static final String img_id = "img_id";
    /**
     * "current_apid" is distinct from Request.UpdateAPID.APID ("apid"). The two are different
     * keys.
     */
    public static final String currentAPID = "current_apid";

    /**
     * Together with mDstWidth this gives an 800 by 600 pair, a width-to-height ratio of 800 / 600
     * ≈ 1.33 (4:3). Changing one value without the other changes that ratio.
     */
    public static final int mDstHeight = 600;
    public static final int mDstWidth = 800;
    public static final String NEW = "NEW";
    /**
     * The text of SENDING is "Queued", not the word in the field name. Code must compare against
     * the constant, not a literal.
     */
    public static final String SENDING = "Queued";

    /**
     * CHAR_NEW is a char, not a String. It compares with == against a char, and a boxed Character
     * never equals the String NO ("N") through equals().
     */
    public static final char CHAR_NEW = 'N';

    /**
     * Each value is a key in its own right, and in several places its text does not match its
     * field name. Changing a value, even to match the name, leaves anything saved under the old
     * text unreachable, while renaming the field is harmless.
     */
    public static class SharedPreferenceKey {

        public static final String KEY_INDUSTRY_LIST = "industry_list";

        public static final String KEY_APP_REFERRER_SENT = "app_referrer_sent";

        /**
         * Invoice and payment filter keys carry "invoice_" and "payment_" prefixes, so the two
         * sets never collide. Only the invoice set has JOB and TERMS keys, and only the payment
         * set has a METHODS key.
         */
        public static final String INVOICE_LIST_COMPACT_VIEW = "invoice_list_compact_view";
        public static final String INVOICE_FILTER_STATUS = "invoice_filter_status";
        public static final String INVOICE_FILTER_COMPANY = "invoice_filter_company";
        public static final String INVOICE_FILTER_CUSTOMER = "invoice_filter_customer";
        public static final String INVOICE_FILTER_JOB = "invoice_filter_job";
        public static final String INVOICE_FILTER_CUSTOMER_STATUS = "invoice_filter_customer_status";
        public static final String INVOICE_FILTER_DATE_SPAN = "invoice_filter_date_span";
        /**
         * The text orders the words "date_start", unlike the field name.
         * "invoice_filter_start_date" would be a different key, so always go through the constant.
         * The same holds for the END_DATE keys and the payment date keys.
         */
        public static final String INVOICE_FILTER_START_DATE = "invoice_filter_date_start";
        public static final String INVOICE_FILTER_END_DATE = "invoice_filter_date_end";
        public static final String INVOICE_FILTER_ON = "invoice_filter_on";
        public static final String INVOICE_FILTER_TERMS = "invoice_filter_terms";
        public static final String INVOICE_FILTER_SENT_STATUS = "invoice_filter_sent_status";
        public static final String INVOICE_FILTER_SALES_REP = "invoice_filter_sales_rep";
        public static final String INVOICE_FILTER_AMOUNT_MIN = "invoice_filter_amount_min";
        public static final String INVOICE_FILTER_AMOUNT_MAX = "invoice_filter_amount_max";

        /**
         * Estimate, invoice and credit each get their own key, so a value saved for one tab group
         * is never read back for another.
         */
        public static final String INVOICE_SAVED_LAST_TAB_ESTIMATE = "invoice_saved_last_tab_estimate";
        public static final String INVOICE_SAVED_LAST_TAB_INVOICE = "invoice_saved_last_tab_invoice";
        public static final String INVOICE_SAVED_LAST_TAB_CREDIT = "invoice_saved_last_tab_credit";
        public static final String INVOICE_SAVED_SHOW_BALANCE_AS_SUMMARY = "invoice_show_balance_as_summay";
        /**
         * The "_2" suffix is part of the key text. A key without it is a different entry, so both
         * sort keys, and their payment counterparts, must keep it.
         */
        public static final String INVOICE_SAVED_SORT_BY = "invoice_saved_sort_by_2";
        public static final String INVOICE_SAVED_SORT_ORDER = "invoice_saved_sort_order_2";

        public static final String PAYMENT_LIST_COMPACT_VIEW = "payment_list_compact_view";
        public static final String PAYMENT_FILTER_STATUS = "payment_filter_status";
        public static final String PAYMENT_FILTER_COMPANY = "payment_filter_company";
        public static final String PAYMENT_FILTER_CUSTOMER = "payment_filter_customer";
        public static final String PAYMENT_FILTER_CUSTOMER_STATUS = "payment_filter_customer_status";
        /**
         * The field name is plural but the text is the singular "payment_filter_method". Use the
         * constant rather than a literal.
         */
        public static final String PAYMENT_FILTER_METHODS = "payment_filter_method";
        public static final String PAYMENT_FILTER_DATE_SPAN = "payment_filter_date_span";
        public static final String PAYMENT_FILTER_START_DATE = "payment_filter_date_start";
        public static final String PAYMENT_FILTER_END_DATE = "payment_filter_date_end";
        public static final String PAYMENT_FILTER_ON = "payment_filter_on";
        public static final String PAYMENT_FILTER_SENT_STATUS = "payment_filter_sent_status";
        public static final String PAYMENT_FILTER_SALES_REP = "payment_filter_sales_rep";
        public static final String PAYMENT_FILTER_AMOUNT_MIN = "payment_filter_amount_min";
        public static final String PAYMENT_FILTER_AMOUNT_MAX = "payment_filter_amount_max";

        public static final String PAYMENT_SAVED_LAST_TAB_PAYMENT = "payment_saved_last_tab_payment";
        public static final String PAYMENT_SAVED_LAST_TAB_REFUND = "payment_saved_last_tab_refund";
        public static final String PAYMENT_SAVED_SHOW_UNAPPLIED_AS_SUMMARY = "payment_show_unapplied_as_summay";
        public static final String PAYMENT_SAVED_SORT_BY = "payment_saved_sort_by_2";
        public static final String PAYMENT_SAVED_SORT_ORDER = "payment_saved_sort_order_2";

        /**
         * REPORT_SAVED_GROUP_BY and REPORT_SAVED_REPORT_GROUP_BY are two separate keys with
         * different texts, so one never overwrites the other.
         */
        public static final String REPORT_SAVED_DATE_SPAN = "report_saved_date_span";
        public static final String REPORT_SAVED_GROUP_BY = "report_saved_group_by";
        public static final String REPORT_SAVED_REPORT_GROUP_BY = "report_saved_report_group_by";

        public static final String PUSH_PLAY_SOUND = "push_sound";
        public static final String PUSH_VIBRATE = "push_vibrate";

        /**
         * has_inv is static but not final, so it is not a compile-time constant. Readers get its
         * current value at run time, and any code can reassign it, changing the key for all later
         * lookups. Its text also differs from Request.Static.RES_has_inv ("has_inv").
         */
        public static String has_inv = "pref_has_invocies";

        public static final String MOVE_INVOICE_FIRST = "move_to_invoice_first";

        public static final String SHOW_SETUP_QUICK_LINK = "show_setup_quick_link";
        public static final String SHOW_SETUP_COMPANY_LINK = "show_setup_company_link";
        public static final String SHOW_SETUP_PREFERENCE_LINK = "show_setup_preference_link";
        /**
         * The text differs from the field name. The constant is the only reliable way to reach
         * this key.
         */
        public static final String SHOW_SIGNATURE_ON_SAVE = "show_segnature_on_save";

        /**
         * Holds one default key per document kind: invoice, payment and statement.
         */
        public static final String PRINT_FORMAT_INVOICE_DEFAULT = "print_format_invoice_default";
        public static final String PRINT_FORMAT_PAYMENT_DEFAULT = "print_format_payment_default";
        public static final String PRINT_FORMAT_STMT_DEFAULT = "print_format_stmt_default";

        /**
         * As elsewhere in this group, the text is not derived from the field name. Keep it exactly
         * as written.
         */
        public static final String SHOW_TIP_CREATE_NEW_INVOICE = "tip_creat_new_invoice";

        public static final String WElCOME_TOUR_SHOWN = "welcome_tour_shown";
    }

    /**
     * All fifteen codes are distinct. ITEM and CUST have the same text as ObjectCode.ITEM and
     * ObjectCode.CUST, but are declared separately, so editing one side alone makes them differ.
     */
    public static class TableCode {
        public static final String TERMS = "TERMS";
        public static final String TAX = "TAX";
        public static final String DISC = "DISC";
        public static final String PRILE = "PRILE";
        public static final String PAYM = "PAYM";
        public static final String CUREF = "CUREF";
        public static final String CCRD = "CCRD";
        public static final String STAT = "STAT";
        public static final String ITEM = "ITEM";
        public static final String CUST = "CUST";
        public static final String CAT = "CAT";
        public static final String ITPR = "ITPR";
        public static final String PAYMS = "PAYMS";
        public static final String INVHS = "INVHS";
        public static final String CUSTS = "CUSTS";
    }

    /**
     * Each int code equals the number in its name. 200, 401, 402 and 403 are the standard HTTP
     * status values with those numbers.
     */
    public static class Response {

        public static final int ERROR_401 = 401;
        public static final int ERROR_402 = 402;
        public static final int ERROR_403 = 403;

        /**
         * ver has the same text as Request.VER. "desc" is shared by ERROR_desc, GenericTables.desc
         * and Sync.detail_desc, so one field name in a reply serves all three.
         */
        public static final String a_CODE = "a";
        public static final String ver = "ver";
        public static final String ERROR_desc = "desc";

        public static final int OK_200 = 200;

        public static class Static {
            public static final String sys_pref = "sys_pref";
            public static final String customer = "customer";
            public static final String item_price = "item_price";
            public static final String item = "item";
            public static final String delete = "delete";
            /**
             * staticR is static but not final. It is read at run time and can be reassigned by any
             * code, unlike its final neighbours.
             */
            public static String staticR = "static";
        }

        public static class Invoice {

            public static final String invh_id = "invh_id";
            public static final String invh_id_bb = "invh_id_bb";
            public static final String inv_no = "inv_no";
            /**
             * Response.Invoice.print_url and Response.Payment.print_url hold the same text, so
             * either one reads the same reply field.
             */
            public static final String print_url = "print_url";
        }

        public static class Payment {

            public static final String payh_id = "payh_id";
            public static final String payh_id_bb = "payh_id_bb";
            public static final String pay_no = "pay_no";
            public static final String print_url = "print_url";
        }

        /**
         * Delete is an inner, non-static class. It can still declare these static final Strings
         * because they are compile-time constants, and they are read as
         * Constants.Response.Delete.id with no Response instance. The same applies to the other
         * non-static nested classes here.
         */
        public class Delete {

            public static final String id = "id";
            public static final String obj = "obj";
        }

        public class GenericTables {

            /**
             * The field is named details, but the key text is the shorter "det".
             */
            public static final String details = "det";
            public static final String id = "id";
            public static final String sort = "sort";
            public static final String change = "change";

            /**
             * detail_obj_code and detail_obj_id have the same texts as
             * Request.GenericTables.obj_code and obj_id. The request and reply use the same field
             * names, though each side is declared separately.
             */
            public static final String detail_obj_code = "obj_code";
            public static final String detail_obj_id = "obj_id";

            public static final String desc = "desc";

            public static final String aux_alpha = "aux_alpha";
            public static final String aux_number = "aux_number";
        }

        /**
         * The detail_ names map to the short texts "type", "id", "desc" and "sort". "id" is also
         * used by Delete.id and GenericTables.id.
         */
        public class Sync {

            public static final String detail_type = "type";
            public static final String detail_id = "id";
            public static final String detail_desc = "desc";
            public static final String detail_sort = "sort";

        }

        public static class Chart {

            public static final String title = "title";
            public static final String x_title = "x_title";
            public static final String y_title = "y_title";
            public static final String min = "min";
            public static final String max = "max";
            public static final String series = "series";
            public static final String base64 = "base64";
            /**
             * The text "x_lable" is the key exactly as written. Changing it means it no longer
             * matches the field it reads.
             */
            public static final String x_lable = "x_lable";
            public static final String y_value = "y_value";
        }
    }

    public static class Request {
        /**
         * These are the parameter names common to requests. CV ("cv") has the same text as
         * Static.CurrentVersion.
         */
        public static final String UID = "uid";
        public static final String SID = "sid";
        public static final String DID = "did";
        public static final String DB = "db";
        public static final String OS = "os";
        public static final String VER = "ver";
        public static final String CV = "cv";

        /**
         * Every method code in this class and its nested classes is a distinct short string, as
         * are those in CreditCard, PaymentGateways and Job. A new code must avoid all of them.
         */
        public static final String METHOD_NEW_PAYMENT = "np";
        public static final String METHOD_DETAIL_PAYMENT = "dp";
        public static final String METHOD_EDIT_PAYMENT = "ep";
        public static final String METHOD_APPLY_PAYMENT = "ap";
        public static final String METHOD_APPLY_TO_INVOICE = "ai";
        public static final String METHOD_DETAIL_INVOICE = "di";
        public static final String METHOD_SI_LOGIN = "lo";
        public static final String METHOD_COPY_INVOICE = "ci";
        public static final String METHOD_DELETE_OBJECT = "od";
        public static final String METHOD_LIST_QUANTITY = "sl";
        public static final String METHOD_SAVE_INVENTORY = "sa";
        public static final String METHOD_REORDER_LIST_OBJECT = "ts";
        public static final String METHOD_INDUSTRY_LIST = "il";

        public class Static {
            public static final String StaticData = "sd";

            public static final String LatestVersion = "lv";
            public static final String CurrentVersion = "cv";

            public static final String pref_only = "pref_only";

            public static final String RES_has_inv = "has_inv";

            /**
             * Each *_date_s request key has the same text as its RES_ counterpart below. A date
             * read from a reply under RES_x can therefore be sent back under x unchanged, but the
             * fields are separate, so editing only one side makes them differ.
             */
            public static final String cust_date_s = "cust_date_s"; //customer
            public static final String item_date_s = "item_date_s"; //item
            public static final String item_price_date_s = "item_price_date_s"; //item_price

            public static final String trans_chk = "trans_chk";
            public static final String c_card_date_s = "c_card_date_s";

            public static final String jobs_date_s = "jobs_date_s";

            public static final String del_date_s = "del_date_s";


            /**
             * delete is defined from Response.Static.delete. Both are constants, so the request
             * and reply keys always share the text "delete" and change together.
             */
            public static final String delete = Response.Static.delete;
            /**
             * full has the same text as Sync.full, but the two are declared independently.
             */
            public static final String full = "full";

            // Response String
            public static final String RES_cust_date_s = "cust_date_s"; //customer
            public static final String RES_item_date_s = "item_date_s"; //item
            public static final String RES_item_price_date_s = "item_price_date_s"; //item_price
            public static final String RES_c_card_date_s = "c_card_date_s";
            public static final String RES_del_date_s = "del_date_s";
            public static final String RES_jobs_date_s = "jobs_date_s";

        }

        /**
         * The request keys "pi" and "apid" are kept apart from the top-level currentAPID key
         * ("current_apid").
         */
        public class UpdateAPID {
            public static final String PI = "pi";
            public static final String APID = "apid";
        }


        public class Sync {

            /**
             * The sync method codes all begin with "y" (yc, yi, yt, yr, yp, yd), as does
             * PaymentGateways.METHOD_SYNC_GATEWAYS ("yg"). A new code should not collide with
             * these.
             */
            public static final String SyncCustomer = "yc";
            public static final String SyncInvoice = "yi";
            public static final String SyncItem = "yt";
            public static final String SyncItemPrice = "yr";
            public static final String SyncPayment = "yp";
            public static final String DeletedRecords = "yd";
            public static final String days = "days";
            public static final String date = "date";
            public static final String time_s = "time_s";

            public static final String full = "full";
            /**
             * full_YES "1" and full_NO "0" have the same texts as CommonKey.TRUE and
             * CommonKey.FALSE, so a "1"/"0" flag is encoded the same way in both places.
             */
            public static final String full_YES = "1";
            public static final String full_NO = "0";
        }

        public class Chart {
            public static final String type = "type";
            public static final String profit = "profit";
            public static final String comp_id = "comp_id";
            public static final String output = "output";
            public static final String f_date = "f_date";
            public static final String t_date = "t_date";
            public static final String p_method_id = "p_method_id";
            public static final String p_gateway_id = "p_gateway_id";
            public static final String tax_id = "tax_id";
            public static final String user_id = "user_id";

            public static final String group_id = "group_id";
            public static final String show_inv_det = "show_inv_det";
            public static final String show_pay_det = "show_pay_det";
            /**
             * The chart and report method codes are cb, rs, rp, rt and ra. Refund.method ("rc")
             * also begins with "r" but is a separate code.
             */
            public static final String method_bar_chart = "cb";
            public static final String method_sales_report = "rs";
            public static final String method_payment_report = "rp";
            public static final String method_sales_tax_report = "rt";
            public static final String method_aging_report = "ra";

            /**
             * These are the accepted values for the output parameter above.
             */
            public static final String output_csv = "csv";
            public static final String output_pdf = "pdf";

            /**
             * These are the values for the group parameter. Note that group itself is also the
             * text "group".
             */
            public static final String group_year = "year";
            public static final String group_month = "month";
            public static final String group_week = "week";
            public static final String group = "group";

            public static final String item_id = "item_id";
            public static final String job_id = "job_id";
            public static final String cat_id = "cat_id";
            /**
             * "cust_id" is shared with Customer.cust_id. Both are declared separately, so keep
             * them equal.
             */
            public static final String cust_id = "cust_id";

        }


        public class Refund {
            /**
             * pay_id and amt have the same texts as CreditCard.pay_id and CreditCard.amt.
             */
            public static final String ref_reason = "ref_reason";
            public static final String method = "rc";

            public static final String pay_id = "pay_id";
            public static final String amt = "amt";
        }

        public class GetMedia {
            /**
             * obj_code and obj_id in this class match the texts in GenericTables, so both requests
             * name the object the same way.
             */
            public static final String method_gm = "gm";
            public static final String img_id = "img_id";
            public static final String img_type = "img_type";
            public static final String obj_code = "obj_code";
            public static final String obj_id = "obj_id";
        }

        public class Item {


            /**
             * These are one-letter status codes. "A" and "D" also appear as
             * GenericTables.action_ADD and action_DELETE, and "A" appears again as
             * DiscountTypes.AMOUNT and PaymentTypes.CASH, so a bare letter is only meaningful next
             * to the field it came from.
             */
            public static final String status_Added = "A";
            public static final String status_Deleted = "D";
            public static final String status_Updated = "U";

        }

        public class Invoice {
            public static final String p_method = "p_method";
        }


        public class GenericTables {
            /**
             * Two method codes, list and edit. The action field then carries one of action_ADD,
             * action_EDIT or action_DELETE.
             */
            public static final String method_table_list = "tl";
            public static final String method_table_edit = "te";

            public static final String obj_code = "obj_code";
            public static final String obj_id = "obj_id";
            public static final String action = "action";
            public static final String desc = "desc";
            public static final String aux_number = "aux_number";
            public static final String aux_alpha = "aux_alpha";
            public static final String sort = "sort";

            public static final String action_ADD = "A";
            public static final String action_EDIT = "E";
            public static final String action_DELETE = "D";

        }

        public class QueueErrorReport {

            /**
             * QE is the method code. The other four texts name the parameters sent with it.
             */
            public static final String QE = "qe";
            public static final String que_id = "que_id";
            public static final String error = "error";
            public static final String org_req = "org_req";
            public static final String org_res = "org_res";
        }
    }

    /**
     * The card type codes are "R" and "C". "R" also equals PaymentTypes.CREDIT, so compare each
     * against its own group's constant.
     */
    public class CreditCard {

        public static final String method_cc = "cc";

        public static final String card_status = "status";
        public static final String card_token = "card_token";
        public static final String card_id = "card_id";
        public static final String pay_id = "pay_id";
        public static final String type = "type";
        /**
         * The field name ends in _new, but the text is "pay_no", the same as
         * Response.Payment.pay_no.
         */
        public static final String pay_no_new = "pay_no";
        public static final String cc_no = "cc_no";
        public static final String save_card = "save_card";
        public static final String gateway = "gateway";
        public static final String capture = "capture";
        public static final String amt = "amt";
        public static final String aut_id = "aut_id";
        public static final String type_Refund = "R";
        public static final String type_Charge = "C";

        /**
         * This value is defined from Response.Payment.payh_id_bb, so the two always hold the same
         * text.
         */
        public static final String payh_id_bb = Response.Payment.payh_id_bb;
    }

    public class Feedback {
        /**
         * VOTE_UP and VOTE_DOWN are distinct ints, 1 and 2.
         */
        public static final int VOTE_UP = 1;
        public static final int VOTE_DOWN = 2;

        public static final String surveyKey = "surveykey";
        public static final String USER_FEEDBACK = "feedbackKey";
        public static final String SHOW_FEEDBACK_BANNER = "show_feedback_banner";
    }

    public static class DB {
        /**
         * Enum name() returns "ASC" or "DESC", and ordinal() returns 0 or 1. Reordering the
         * constants swaps the ordinals.
         */
        public static enum SortOrder {
            ASC, DESC;
        }

        /**
         * The ordinals run from 0 (Recent) to 6 (UnApplied). Inserting a value shifts every later
         * ordinal, for example a new value after Open moves Overdue from 3 to 4.
         */
        public static enum InvoiceTabs {
            Recent, NotSent, Open, Overdue, Paid, Sent, UnApplied;
        }

        /**
         * Recent and NotSent share names with InvoiceTabs constants, but they belong to a
         * different enum type, so equals() between them is false. Only their name() strings match.
         */
        public static enum PaymentTabs {
            Recent, NotSent, Open, Closed;
        }

        public static class Invoice {
            public static final String TABLE_INVOICE = "Invoice_Header";
            /**
             * The cached table has its own name, while the column constants below are declared
             * once for this group.
             */
            public static final String TABLE_CACHED_INVOICE = "Cached_Invoice_Header";
            public static final String INVH_Invoice_ID = "INVH_Invoice_ID";
            public static final String INVH_Invoice_No = "INVH_Invoice_No";
            public static final String INVH_Customer_ID = "INVH_Customer_ID";
            public static final String INVH_Job_ID = "INVH_Job_ID";
            public static final String INVH_PO_Number = "INVH_PO_Number";
            public static final String INVH_Date = "INVH_Date";
            public static final String INVH_Grand_Total = "INVH_Grand_Total";
            public static final String INVH_Void = "INVH_Void";
            public static final String INVH_Paid = "INVH_Paid";
            public static final String INVH_Balance = "INVH_Balance";
            public static final String INVH_Due_Date = "INVH_Due_Date";
            public static final String INVH_Email_Stat = "INVH_Email_Stat";
            public static final String Is_Due = "Is_Due";


            /**
             * These two names carry no INVH_ prefix and have the same texts as
             * DB.Payment.CustomerName and DB.Payment.Date, which are declared separately.
             */
            public static final String CustomerName = "CustomerName";
            public static final String Date = "Date";

        }

        public static class Customer {
            /**
             * Holds the same text as DB.Payment.CUST_Company. Editing one alone makes them differ.
             */
            public static final String CUST_Company = "CUST_Company";
        }

        public static class Payment {

            public static final String TABLE_PAYMENT = "Payment_Header";
            public static final String TABLE_CACHED_PAYMENT = "Cached_Payment_Header";
            public static final String PAYH_Payment_ID = "PAYH_Payment_ID";
            public static final String PAYH_Customer_ID = "PAYH_Customer_ID";
            public static final String PAYH_Date = "PAYH_Date";
            public static final String PAYH_Amount = "PAYH_Amount";
            public static final String PAYH_Void = "PAYH_Void";
            public static final String PAYH_Total_Refund = "PAYH_Total_Refund";
            public static final String PAYH_Payment_No = "PAYH_Payment_No";
            public static final String PAYH_Email_Stat = "PAYH_Email_Stat";

            public static final String CustomerName = "CustomerName";
            public static final String CUST_Company = "CUST_Company";
            public static final String Date = "Date";
            /**
             * These four names carry no PAYH_ prefix, unlike the column constants above.
             */
            public static final String PaymentMethod = "PaymentMethod";
            public static final String Unapplied = "Unapplied";
            public static final String Open = "Open";

        }

        public static class PrintFormats {
            public static final String _ID = "_id";
            public static final String Print_ID = "Print_ID";
            public static final String Name = "Name";
            public static final String Desc = "Desc";
            public static final String Size = "Size";
            public static final String URL = "URL";
            public static final String Object = "Object";

            /**
             * OBJECT_INVOICE and OBJECT_PAYMENT come from ObjectCode, so they hold "INVH" and
             * "PAYH" and follow any change there. OBJECT_STATEMENT is a plain literal with no
             * ObjectCode entry. Referring to ObjectCode, which is declared later in the file,
             * works because these are constants.
             */
            public static final String OBJECT_INVOICE = ObjectCode.INVH;
            public static final String OBJECT_PAYMENT = ObjectCode.PAYH;
            public static final String OBJECT_STATEMENT = "STM";


        }

        // Generic Notification Table
        public static class Notifications {
            /**
             * These are the table name and its six column names. "Read" and "S_TIME" do not follow
             * the N_ prefix used by the others.
             */
            public static final String TABLE_NAME = "Notifications";

            public static final String N_ID = "N_ID";
            public static final String N_Key = "N_Key";
            public static final String N_Alert = "N_Alert";
            public static final String N_Value = "N_Value";
            public static final String S_TIME = "S_TIME";
            public static final String Read = "Read";

        }

        public static class SyntData {

            /**
             * RecordType has nine values with ordinals 0 (INVOICE) through 8 (SAVED_CARDS). Adding
             * or reordering values changes those ordinals.
             */
            public static enum RecordType {
                INVOICE, PAYMENT, ITEM, ITEM_PRICE, CUSTOMER, JOBS, SD, DELETED_OBJECT, SAVED_CARDS
            }

            /**
             * These are the table name and its two column names. The group keeps the class name
             * SyntData as written.
             */
            public static final String TABLE_NAME = "Sync_Data";
            public static final String object_name = "object_name";
            public static final String last_modified = "last_modified";
        }
    }

    public static class Email {
        /**
         * The email status letters are "S", "N" and "E". "N" matches NO elsewhere in this class.
         */
        public static final String SENT = "S";
        public static final String NOT_SENT = "N";
        public static final String ERROR = "E";
    }

    public static class DiscountTypes {
        /**
         * The discount kind letters are "A" and "P".
         */
        public final static String AMOUNT = "A";
        public final static String PERCENTAGE = "P";
    }

    public static class PaymentTypes {
        /**
         * These letters are not the initials of the field names ("R", "A", "H"). Always compare
         * against the constant.
         */
        public final static String CREDIT = "R";
        public final static String CASH = "A";
        public final static String CHECK = "H";
    }

    public static class MailPost {
        /**
         * The YES and NO texts match the top-level YES and NO. DEFAULT "D" is specific to this
         * group.
         */
        public static final String DEFAULT = "D";
        public static final String YES = "Y";
        public static final String NO = "N";
    }

    public static class SystemSendMailPost {
        /**
         * This group differs from MailPost only in its third letter: "S" instead of "D".
         */
        public static final String SELECTED_ONLY = "S";
        public static final String YES = "Y";
        public static final String NO = "N";
    }


    public static class Http {
        /**
         * Both scheme names are lower-case.
         */
        public static final String HTTP = "http";
        public static final String HTTPS = "https";
    }

    public static class MixPanel {
        /**
         * Both fields hold the same text, "feature".
         */
        public static final String EVENT_FEATURE = "feature";

        public static final String FEATURE_PROP_FEATURE = "feature";
    }

    public static class PushMessage {
        /**
         * All eleven texts are distinct. SYNC_ITEM_PRICE's text is "SYNC_I_PRICE", not its field
         * name.
         */
        public static final String SYNC_INVOICE = "SYNC_INV";
        public static final String SYNC_CUST = "SYNC_CUST";
        public static final String SYNC_ITEM = "SYNC_ITEM";
        public static final String SYNC_ITEM_PRICE = "SYNC_I_PRICE";
        public static final String SYNC_PAY = "SYNC_PAY";
        public static final String SYNC_DELETE = "SYNC_DELETE";
        public static final String OPEN_INV = "OPEN_INV";
        public static final String OPEN_PAY = "OPEN_PAY";
        public static final String DEL_QUE = "DEL_QUE";
        public static final String URL = "URL";
        public static final String SYNC_SD = "SYNC_SD";
    }

    public static final class LoginType {
        /**
         * The login type codes are "go" and "email".
         */
        public final static String GOOGLE = "go";
        public final static String EMAIL = "email";
    }

    public static final class PaymentGateways {
        /**
         * There are two gateway names. METHOD_SYNC_GATEWAYS is a method code, and the last two
         * texts name where setup starts from.
         */
        public static final String NMI = "NMI";
        public static final String STRIPE = "STRIPE";
        public static final String METHOD_SYNC_GATEWAYS = "yg";

        public static final String SETUP_FROM_PAYMENT = "payment";
        public static final String SETUP_FROM_SETTINGS = "settings";

    }

    public static class Analytics {

        public static final String REFERRAL = "referral";
    }

    public static class ObjectCode {

        /**
         * These are four-letter object codes. INVH and PAYH also feed DB.PrintFormats.
         */
        public static final String INVH = "INVH";
        public static final String CUST = "CUST";
        public static final String PAYH = "PAYH";
        public static final String JOBS = "JOBS";
        public static final String IMAG = "IMAG";
        public static final String ITEM = "ITEM";
        public static final String COMP = "COMP";

    }
    public static class Job {
        /**
         * TABLE_JOB "Jobs" differs in case from ObjectCode.JOBS "JOBS", so string comparisons
         * between them fail unless case is ignored.
         */
        public static final String TABLE_JOB = "Jobs";

        public static final String PK_JOBS_Job_ID = "JOBS_Job_ID";
        public static final String id = "id";
        public static final String jobs_id = "jobs_id";

        public static final String jobs_id_bb = "jobs_id_bb";

        public static final String active = "active";
        public static final String name = "name";

        public static final String Desc = "Desc";
        public static final String adr = "adr";
        public static final String city = "city";
        public static final String state = "state";
        public static final String zip = "zip";
        public static final String country = "country";
        public static final String tel = "tel";
        public static final String email = "email";

        /**
         * There are five numbered cust_f keys, from 1 to 5.
         */
        public static final String cust_f1 = "cust_f1";
        public static final String cust_f2 = "cust_f2";
        public static final String cust_f3 = "cust_f3";
        public static final String cust_f4 = "cust_f4";
        public static final String cust_f5 = "cust_f5";

        public static final String qb_name = "qb_name";


        /**
         * method_je "je" is a method code. method_je_jobs holds the text "jobs".
         */
        public static final String method_je = "je";
        public static final String method_je_jobs = "jobs";

    }

    public static class Company {

        /**
         * comp_id has the same text as Request.Chart.comp_id.
         */
        public static final String id = "id";
        public static final String active = "active";
        public static final String name = "name";
        public static final String comp_id = "comp_id";


    }

    public static class CommonKey {
        public static final String share_desc = "share_desc";

        /**
         * TRUE "1" and FALSE "0" are string flags, not Java booleans.
         */
        public static final String TRUE = "1";
        public static final String FALSE = "0";
        public static final String Total_AMOUNT = "total_amount";
        public static final String Total_COUNT = "total_count";
        public static final String del = "del";

        /**
         * The modes run consecutively from 1 to 5, so a new mode would take 6 and stay distinct.
         */
        public static final int MODE_SAVE = 1;
        public static final int MODE_SAVE_PRINT = 2;
        public static final int MODE_SAVE_PRINT_PREVIEW = 3;
        public static final int MODE_SHARE = 4;
        public static final int MODE_SAVE_FOR_COPY = 5;

        /**
         * print, print_f and share are static but not final, so they are read at run time and can
         * be reassigned by any code.
         */
        public static String print = "print";
        public static String print_f = "print_f";
        public static String share = "share";

    }

    public static class Customer {
        /**
         * cust_id_bb and cust_id are distinct keys.
         */
        public static final String cust_id_bb = "cust_id_bb";
        public static final String cust_id = "cust_id";

    }
}
