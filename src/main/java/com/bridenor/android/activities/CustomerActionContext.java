/*
 * Routes a customer action id to the screen that handles it. performAction builds an Intent for
 * the chosen id, fills its extras from the customer id and the shared static customerName, and
 * starts it from the given context. Credit, estimate, refund, statement and aging are gated by
 * SystemPreference flags; when a flag is off, an upgrade screen is shown instead of the target.
 * Callers must set customerName before calling, because the aging, jobs and reports branches read
 * it.
 */
package com.bridenor.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.CustomerDAO;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.fragments.JobsFragment;
import com.bridenor.android.ui.report.ReportsMainActivity;

import org.json.JSONObject;

public abstract class CustomerActionContext {
    /**
     * Shared static state that CustomerActions sets just before calling performAction and clears
     * when its action mode ends. Outside that window it may be null, and a null name is passed on
     * as the extra.
     */
    public static String customerName;

    /**
     * These ids double as menu item ids in CustomerActions, so they must stay distinct from each
     * other and from the delete item id BridenorBaseActivity.ID_ACTION_DELETE.
     */
    public static final int ID_AGING = 0;
    public static final int ID_INVOICE = 1;
    public static final int ID_PAYMENT = 2;
    public static final int ID_CREDIT = 3;
    public static final int ID_ESTIMATE = 4;
    public static final int ID_REFUND = 5;
    public static final int ID_JOBS_GROUP = 6;
    public static final int ID_STATEMENT = 7;
    public static final int ID_DETAIL = 8;
    public static final int ID_REPORTS = 9;

    /**
     * Returns false only when a gated feature is disabled and the upgrade screen is shown. Every
     * other path returns true, including an unknown id, which starts nothing, and the statement
     * branch when it shows the error dialog instead of a screen.
     */
    public static boolean performAction(Context parentContext, int menuItemId, long customerId) {

        switch (menuItemId) {
            case ID_AGING:
                if (SystemPreference.enableCustomerAging) {
                    // proceed to customer aging screen
                    Intent intentAging = new Intent(parentContext,
                            AgingActivity.class);
                    // Aging and reports pass cust_id as a String, for example 42 becomes "42",
                    // while invoice, payment and detail pass it as a long. Each receiving screen
                    // has to read the extra with the matching type.
                    intentAging.putExtra("cust_id", String.valueOf(customerId));
                    intentAging.putExtra("cust_full_name", customerName);
                    parentContext.startActivity(intentAging);
                } else {
                    // show upgrade dialog
                    CommonsDAO.showUpgradeScreen(parentContext, R.string.aging);
                    return false;
                }
                break;

            case ID_INVOICE:
                Intent intentInvoice = new Intent(parentContext,
                        InvoiceListActivityNew.class);
                intentInvoice.putExtra("cust_id", customerId);
                // Invoice list screens handle "I", "C" and "E", and payment list screens handle
                // "P" and "R". The trans_type extra is the only thing that distinguishes these
                // lists for the same customer.
                intentInvoice.putExtra("trans_type", "I");
                // The no-animation flag is added only when the caller is a
                // BaseTransactionActivity. From any other context the default transition plays.
                if (parentContext instanceof BaseTransactionActivity) {
                    intentInvoice.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
                parentContext.startActivity(intentInvoice);
                break;

            case ID_PAYMENT:
                Intent intentPayment = new Intent(parentContext,
                        PaymentListActivityNew.class);
                intentPayment.putExtra("cust_id", customerId);
                intentPayment.putExtra("trans_type", "P");
                if (parentContext instanceof BaseTransactionActivity) {
                    intentPayment.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
                parentContext.startActivity(intentPayment);
                break;

            case ID_CREDIT:
                // proceed to invoice list with trans_type = "C"
                if (SystemPreference.enableCredits) {
                    Intent intentCredit = new Intent(parentContext,
                            InvoiceListActivityNew.class);
                    intentCredit.putExtra("cust_id", customerId);
                    intentCredit.putExtra("trans_type", "C");
                    if (parentContext instanceof BaseTransactionActivity) {
                        intentCredit.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    }
                    parentContext.startActivity(intentCredit);
                } else {
                    CommonsDAO.showUpgradeScreen(parentContext, R.string.credit);
                    return false;
                }

                break;

            case ID_ESTIMATE:
                // proceed to invoice list with trans_type = "E"
                if (SystemPreference.enableEstimate) {
                    Intent intentEst = new Intent(parentContext,
                            InvoiceListActivityNew.class);
                    intentEst.putExtra("cust_id", customerId);
                    intentEst.putExtra("trans_type", "E");
                    if (parentContext instanceof BaseTransactionActivity) {
                        intentEst.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    }
                    parentContext.startActivity(intentEst);
                } else {
                    CommonsDAO.showUpgradeScreen(parentContext, R.string.est);
                    return false;
                }
                break;

            case ID_REFUND:
                // proceed to payment list with trans_type = "R"
                if (SystemPreference.enableRefunds) {
                    Intent intentPaymentRefund = new Intent(parentContext,
                            PaymentListActivityNew.class);
                    intentPaymentRefund.putExtra("cust_id", customerId);
                    intentPaymentRefund.putExtra("trans_type", "R");
                    if (parentContext instanceof BaseTransactionActivity) {
                        intentPaymentRefund.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    }
                    parentContext.startActivity(intentPaymentRefund);
                } else {
                    CommonsDAO.showUpgradeScreen(parentContext, R.string.refund);
                    return false;
                }
                break;

            case ID_JOBS_GROUP:
                // open the customer's jobs list
                Intent intent = new Intent(parentContext, JobsFragmentActivity.class);
                // The jobs screen is a fragment host that takes the fragment class name as an
                // extra. Its keys are customer_id and cust_name, not cust_id and cust_full_name.
                intent.putExtra("fragment_name", JobsFragment.class.getName());
                intent.putExtra("customer_id", String.valueOf(customerId));
                intent.putExtra("cust_name", customerName);
                parentContext.startActivity(intent);

                break;

            case ID_STATEMENT:
                if (SystemPreference.enableStatement) {
                    // The full customer record is fetched synchronously here, on the thread that
                    // called performAction.
                    JSONObject customer = CustomerDAO.getCustomerDetail(String.valueOf(customerId), true);
                    // An empty JSON object is treated the same as a missing one, so either result
                    // shows the error dialog and starts no screen.
                    if(customer == null || customer.length() == 0){
                        AlertDialog alertDialog = new AlertDialog.Builder(parentContext).create();
                        alertDialog.setTitle(parentContext.getString(R.string.err_invalid_format));
                        alertDialog.setMessage(parentContext.getString(R.string.err_cust_email_address_info));
                        // The OK listener is empty. Pressing an AlertDialog button dismisses the
                        // dialog, so the button only closes it.
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,parentContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }else {
                        Intent itemSelect = new Intent(parentContext, SendOptionActivity.class);
                        // The whole customer record is handed over as JSON text, and the statement
                        // flag is set to true.
                        itemSelect.putExtra("jsonCustomer", customer.toString());
                        itemSelect.putExtra("statement", true);
                        parentContext.startActivity(itemSelect);
                    }
                } else {
                    CommonsDAO.showUpgradeScreen(parentContext, R.string.feature_customer_statements);
                    return false;
                }
                break;

            case ID_DETAIL:
                Intent intentDetail = new Intent(parentContext, CustomerDetailActivity.class);
                intentDetail.putExtra("cust_id", customerId);
                parentContext.startActivity(intentDetail);
                break;

            case ID_REPORTS:
                Intent intentReport = new Intent(parentContext,
                        ReportsMainActivity.class);
                intentReport.putExtra("cust_id", String.valueOf(customerId));
                intentReport.putExtra("cust_full_name", customerName);
                parentContext.startActivity(intentReport);
                break;

            // An unmatched id falls through to the final return and yields true without starting
            // anything.
            default:
                break;
        }

        return true;
    }
}
