/*
 * Holds the payments report filters and the report result so they outlive the activity. The
 * company, payment method and gateway lists are loaded from the local database on the disk
 * executor and posted to LiveData each time their getter is called. fetchReport reads the current
 * filters on a network thread, turns each selection into a comma-separated id string and posts the
 * API response to paymentReport, which the activity observes.
 */
package com.bridenor.android.ui.report;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.util.AppExecutors;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class PaymentsReportViewModel extends ViewModel {
    private String reportOutput;
    private final MutableLiveData<Response> paymentReport = new MutableLiveData<>();
    private Date startDate;
    private Date endDate;
    private HashMap<String, String> customerSelected;
    private String groupBy;
    private boolean showPaymentDetails;
    /**
     * Set from the payment method selection; it both shows the gateway row and decides whether
     * gateway ids are sent.
     */
    private final MutableLiveData<Boolean> showPaymentGateway = new MutableLiveData<>();
    private final MutableLiveData<List<HashMap<String, String>>> companyData = new MutableLiveData<>();
    private final MutableLiveData<List<HashMap<String, String>>> paymentMethodsData = new MutableLiveData<>();
    private final MutableLiveData<List<HashMap<String, String>>> paymentGatewaysData = new MutableLiveData<>();
    private JSONArray companySelected = new JSONArray();
    /**
     * Unlike the company and method selections this starts as null; fetchReport treats null and
     * empty alike.
     */
    private JSONArray paymentGatewaysSelected;
    private JSONArray paymentMethodsSelected = new JSONArray();

    public MutableLiveData<Boolean> getShowPaymentGateway() {
        // Replaces an unset value with false using setValue, so this getter must be called on the
        // main thread.
        showPaymentGateway.setValue(showPaymentGateway.getValue() == null ? false : showPaymentGateway.getValue());
        return showPaymentGateway;
    }

    public void setShowPaymentGateway(boolean show) {
        // postValue lets this be called from any thread; observers see the value later, on the
        // main thread.
        showPaymentGateway.postValue(show);
    }

    public MutableLiveData<Response> paymentReport() {
        return paymentReport;
    }

    /**
     * Each id array becomes a comma-separated string by dropping the brackets of its JSON text, so
     * [3,8] gives "3,8". A null or empty selection leaves its argument null, and gateways are sent
     * only while showPaymentGateway is true.
     */
    public void fetchReport() {
        AppExecutors.getInstance().networkIO().execute(() -> {

            String arg_company = null;
            String arg_payment_gateways = null;
            String arg_payment_methods = null;
            String arg_customers_id = null;

            if (companySelected != null && companySelected.length() > 0) {
                String temp = companySelected.toString();
                arg_company = temp.substring(1, temp.length() - 1);
            }

            if ((showPaymentGateway.getValue() == null ? false : showPaymentGateway.getValue()) && paymentGatewaysSelected != null && paymentGatewaysSelected.length() > 0) {
                String temp = paymentGatewaysSelected.toString();
                arg_payment_gateways = temp.substring(1, temp.length() - 1);
            }

            if (paymentMethodsSelected != null && paymentMethodsSelected.length() > 0) {
                String temp = paymentMethodsSelected.toString();
                arg_payment_methods = temp.substring(1, temp.length() - 1);
            }


            if (companySelected != null && companySelected.length() > 0) {
                String temp = companySelected.toString();
                arg_company = temp.substring(1, temp.length() - 1);
            }

            if (customerSelected != null && customerSelected.size() > 0) {
                // Customer ids are the map keys: keySet text "[12, 40]" loses its spaces and first
                // brackets, giving "12,40".
                arg_customers_id = customerSelected.keySet().toString().replaceAll(" ", "").replaceFirst("\\[", "").replaceFirst("]", "");
            }

            // The blocking API call runs on this network thread, and postValue delivers the
            // Response to the activity's observer on the main thread.
            paymentReport.postValue(StreetInvoiceAPI.fetchPaymentReport(arg_company, arg_customers_id, arg_payment_methods, arg_payment_gateways, startDate, endDate, showPaymentDetails, groupBy, reportOutput));
        });
    }


    public String getReportOutput() {
        return reportOutput;
    }

    public void setReportOutput(String reportOutput) {
        this.reportOutput = reportOutput;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public HashMap<String, String> getCustomerSelected() {
        return customerSelected;
    }

    public void setCustomerSelected(HashMap<String, String> customerSelected) {
        this.customerSelected = customerSelected;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    /**
     * groupBy starts at "1", the code the activity assigns to radio_group1.
     */
    public PaymentsReportViewModel() {
        groupBy = "1";
        companySelected = new JSONArray();
        paymentMethodsSelected = new JSONArray();
    }

    public JSONArray getCompanySelected() {
        return companySelected;
    }

    public void setCompanySelected(JSONArray companySelected) {
        this.companySelected = companySelected;
    }

    public boolean getShowPaymentDetails() {
        return showPaymentDetails;
    }

    public void setShowPaymentDetails(boolean showPaymentDetails) {
        this.showPaymentDetails = showPaymentDetails;
    }

    public JSONArray getPaymentGatewaysSelected() {
        return paymentGatewaysSelected;
    }

    public void setPaymentGatewaysSelected(JSONArray paymentGatewaysSelected) {
        this.paymentGatewaysSelected = paymentGatewaysSelected;
    }

    public JSONArray getPaymentMethodsSelected() {
        return paymentMethodsSelected;
    }

    public void setPaymentMethodsSelected(JSONArray paymentMethodsSelected) {
        this.paymentMethodsSelected = paymentMethodsSelected;
    }

    /**
     * Each call starts a new query and re-posts the result, so every observer of companyData
     * receives the list again.
     */
    public MutableLiveData<List<HashMap<String, String>>> getCompanyList() {
        AppExecutors.getInstance().diskIO().execute(() -> companyData.postValue(CommonsDAO.getSpinnerValues("Company", "COMP_Name", "COMP_ID", "COMP_Active=1", "COMP_Name ASC", null)));
        return companyData;
    }

    public MutableLiveData<List<HashMap<String, String>>> getAllPaymentMethods() {
        AppExecutors.getInstance().diskIO().execute(() ->
                paymentMethodsData.postValue(CommonsDAO.getSpinnerValues("Payment_Methods", "PMET_Method_Name", "PMET_Method_ID", null, "PMET_Sort", null, "PMET_Method_Type")));
        return paymentMethodsData;
    }

    public MutableLiveData<List<HashMap<String, String>>> getAllPaymentGateways() {
        AppExecutors.getInstance().diskIO().execute(() ->
                paymentGatewaysData.postValue(CommonsDAO.getSpinnerValues("Payment_Gateways", "PAYG_Name", "PAYG_ID", null, "PAYG_Sort", null)));
        return paymentGatewaysData;
    }


}
