/*
 * Collects card details for a payment of a fixed amount, gets a card token from the gateway chosen
 * in a spinner, and passes that token to PaymentProgressActivity. onCreate reads the amount and
 * payment ids from the intent extras. It also wires the field watchers, a card scanner that needs
 * the camera permission, and the pay button, which calls getTheToken. getTheToken parses the
 * expiry and branches on the gateway code to payViaStripe or PayViaNMITask. On success both paths
 * reach proceedToPayment, which builds a JSON request and starts the progress screen for a result.
 * While a request is in flight the button's progress is 50, and resetProgreess sets it back to 0.
 */
package com.bridenor.android.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dd.processbutton.iml.ActionProcessButton;
import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.PaymentDAO;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.util.CardNumberValidator;
import com.bridenor.android.util.CardType;
import com.bridenor.android.util.CreditCardValidator;
import com.bridenor.android.util.FixedLengthValidator;
import com.bridenor.android.util.NumberUtil;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.exception.APIConnectionException;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lens24.intent.Card;
import lens24.intent.ScanCardCallback;
import lens24.intent.ScanCardIntent;

import org.json.JSONObject;

public class PaymentViaCreditCard extends BridenorBaseActivity {

    private static final String TAG = "PaymentViaCreditCard";

    /**
     * Request code for PaymentProgressActivity. onActivityResult matches it to forward a
     * successful result to this activity's caller.
     */
    protected static final int REQ_PROCESS_PAYMENT = 10;
    private static final int MY_SCAN_REQUEST_CODE = 11;
    /**
     * Passed to requestPermissions in both branches of assertCameraPermission and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 100;

    public static final String EXTRA_CARD_TRANS_DETAIL = "extra_card_trans_detail";

    /**
     * Extra keys read in onCreate. EXTRA_PAYMENT_ID wins, and EXTRA_PAYMENT_TMP_ID is read only
     * when it is null or empty.
     */
    public static final String EXTRA_AMOUNT = "extra_amount";
    public static final String EXTRA_PAYMENT_ID = "extra_payment_id";
    public static final String EXTRA_PAYMENT_TMP_ID = "extra_payment_temp_id";
    public static final String EXTRA_PAYMENT_CUSTOMER_ID = "extra_payment_customer_id";
    public static final String EXTRA_PAYMENT_METHOD_ID = "extra_payment_method_id";

    private EditText editCreditCardNo;
    private EditText editCCExpiry;
    private EditText editCVV;
    private EditText editCCZipcode, editCCAddress;
    private ActionProcessButton btnPayNow;
    private CheckBox cbSaveCard;
    private Spinner spinnerPaymentGateways;
    /**
     * Set once from the extras. It is formatted into the button label and sent as "amt" by
     * proceedToPayment.
     */
    private double amount;
    private String paymentMethodId;
    private String customerId;
    /**
     * True when no EXTRA_PAYMENT_ID was given. It decides whether paymentId is sent as
     * "payh_id_bb" or as "pay_id".
     */
    private boolean newPayment;
    private String paymentId;
    /**
     * The same instance serves as both an input filter and a text watcher on the CVV field.
     */
    private FixedLengthValidator cvvValidator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBackButton(true);
        setActivityLayout(R.layout.activity_credit_card);
        setTitle(R.string.str_pay_via_cc);

        Bundle b = getIntent().getExtras();
        // Bundle.getDouble returns 0.0 when the extra is absent.
        amount = b.getDouble(EXTRA_AMOUNT);
        paymentId = b.getString(EXTRA_PAYMENT_ID);
        // With only a temp id, for example "abc", paymentId becomes "abc" and newPayment becomes
        // true. With a real id, newPayment stays false.
        if (TextUtils.isEmpty(paymentId)) {
            newPayment = true;
            paymentId = b.getString(EXTRA_PAYMENT_TMP_ID);
        }
        customerId = b.getString(EXTRA_PAYMENT_CUSTOMER_ID);
        paymentMethodId = b.getString(EXTRA_PAYMENT_METHOD_ID);

        // Caption entry with value "0", given to getPaymentGateways. The pay button treats spinner
        // position 0 as no gateway chosen.
        HashMap<String, String> extraMap = new HashMap<String, String>();
        extraMap.put("label", getString(R.string.str_select_from_list));
        extraMap.put("value", "0");
        List<HashMap<String, String>> gatewayList = PaymentDAO.getPaymentGateways(extraMap);

        spinnerPaymentGateways = findViewById(R.id.spinnerGateway);

        CaptionedSpinnerAdapter adapter = new CaptionedSpinnerAdapter(this, gatewayList, getString(R.string.str_payment_gateway_name));

        spinnerPaymentGateways.setAdapter(adapter);

        // A non-zero default gateway from the preferences is preselected by its value.
        if (SystemPreference.defPaymentGateway != 0) {
            CommonsDAO.setSpinnerValue(spinnerPaymentGateways, String.valueOf(SystemPreference.defPaymentGateway),
                    true);
        }
        // With more than two entries the user picks a gateway from the list. Otherwise the spinner
        // is hidden and, with no default, position 1 is selected. For example, a caption plus one
        // gateway gives size 2 and selects index 1. The pay button checks for position 0 only
        // while the spinner is visible, so a hidden spinner always relies on this preset.
        if (gatewayList.size() > 2) {
            spinnerPaymentGateways.setVisibility(View.VISIBLE);
        } else {
            if (SystemPreference.defPaymentGateway == 0) {
                spinnerPaymentGateways.setSelection(1);
            }
            spinnerPaymentGateways.setVisibility(View.GONE);
        }

        editCreditCardNo = findViewById(R.id.editTextCCNo);
        editCCExpiry = findViewById(R.id.editCCExpiry);
        editCVV = findViewById(R.id.editCVV);
        editCCZipcode = findViewById(R.id.editCCZipcode);
        editCCAddress = findViewById(R.id.editAddress);

        // Two watchers run on the card number: CardNumberValidator, then the inline one below that
        // sets or clears the error text.
        editCreditCardNo.addTextChangedListener(new CardNumberValidator());
        editCreditCardNo.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                String cardNo = arg0.toString();
                // Spaces are ignored when counting digits. Below 13 digits any error is cleared so
                // a number still being typed is not flagged; from 13 digits on, validateCard
                // decides. For example, "4111 1111 1111" has 12 digits and shows no error.
                if (cardNo.replace(" ", "").length() < 13) {
                    editCreditCardNo.setError(null);
                    return;
                }
                if (CreditCardValidator.validateCard(cardNo)) {
                    editCreditCardNo.setError(null);
                } else {
                    editCreditCardNo.setError("Invalid card number");
                }
            }

            public boolean hasFullLength(String cardNo) {
                if (TextUtils.isEmpty(cardNo)) {
                    return false;
                }
                CardType cardType = CardType.fromCardNumber(cardNo);
                int cardLength = cardNo.length();
                return cardLength == cardType.numberLength();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editCreditCardNo.setMaxLines(1);
        editCreditCardNo.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editCreditCardNo.setInputType(InputType.TYPE_CLASS_PHONE);

        // Creating a validator for CVV field
        cvvValidator = new FixedLengthValidator(4);

        // DigitsKeyListener accepts digits only, and cvvValidator is built with the length 4.
        editCVV.setFilters(new InputFilter[]{new DigitsKeyListener(), cvvValidator});
        editCVV.addTextChangedListener(cvvValidator);
        editCCExpiry.addTextChangedListener(textWatcherExpiryDate);

        // The scanner starts at once only if the camera permission is already granted. Otherwise
        // assertCameraPermission asks for it, and onRequestPermissionsResult starts the scan after
        // a grant.
        findViewById(R.id.btnScan).setOnClickListener(v -> {
            if (assertCameraPermission()) {
                onScanPress();
            }

        });

        btnPayNow = findViewById(R.id.btnPayNow);
        btnPayNow.setOnClickListener(v -> {

            // prevent double click
            if (btnPayNow.getProgress() == 50) {
                return;
            }
            // Hides the soft keyboard of the focused view before the checks run. The null checks
            // cover the case where nothing has focus.
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            // Position 0 is the caption row, so a visible spinner still on it stops the payment
            // with an alert.
            if (spinnerPaymentGateways.getVisibility() == View.VISIBLE && spinnerPaymentGateways.getSelectedItemPosition() == 0) {
                AlertModel msg = new AlertModel().setTitle(getTitle().toString()).setMessage(getString(R.string.str_select_payment_gateway));
                showAlert(msg);
                return;
            }
            getTheToken();
        });
        // The label is set in a posted runnable rather than directly. resetProgreess writes the
        // same text later.
        handler.post(() -> {
            btnPayNow.setText(getString(R.string.str_pay_n, NumberUtil.currencyFormat.format(amount)));
        });
        cbSaveCard = findViewById(R.id.cbSaveCard);
    }

    /**
     * Returns true only when CAMERA is already granted. Otherwise it requests the permission,
     * showing a rationale dialog first when the platform says to. It then returns false, so the
     * caller does not scan yet.
     */
    private boolean assertCameraPermission() {

        boolean hasCameraPermission = true;

        if (ContextCompat.checkSelfPermission(PaymentViaCreditCard.this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {

            hasCameraPermission = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(PaymentViaCreditCard.this,
                    Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(PaymentViaCreditCard.this)
                        .setTitle(R.string.str_permission_needed)
                        .setMessage(R.string.msg_permission_camera_rationale)
                        .setPositiveButton(R.string.str_ok,
                                (dialog, which) -> ActivityCompat.requestPermissions(PaymentViaCreditCard.this,
                                        new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION))
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(PaymentViaCreditCard.this, new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            }
        }

        return hasCameraPermission;
    }

    /**
     * An empty grantResults array, as from a cancelled request, counts as a denial. When the
     * platform says no rationale should be shown any more, a dialog with the denied messages is
     * shown. Otherwise only a short message appears.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // Permission is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onScanPress();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(PaymentViaCreditCard.this,
                            Manifest.permission.CAMERA)) {
                        // Permission denied and no rationale will be shown any more; explain how to enable it
                        new AlertDialog.Builder(PaymentViaCreditCard.this)
                                .setTitle(R.string.str_permission_denied)
                                .setMessage(getString(R.string.msg_permission_camera_denied)
                                        + getString(R.string.msg_permission_camera_denied_2, getString(R.string.str_app_name)))
                                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    } else {
                        showMessage(getString(R.string.msg_permission_camera_needed));
                    }
                }
        }
    }

    /**
     * Only success is handled, by passing the scanned card to setCard. Back, manual input and
     * error do nothing and leave the fields as they were.
     */
    ActivityResultCallback<ActivityResult> activityResultCallback = new ScanCardCallback.Builder()
            .setOnSuccess(this::setCard)
            .setOnBackPressed(() -> {
            })
            .setOnManualInput(() -> {
            })
            .setOnError(() -> {
            })
            .build();

    /**
     * Registered in a field initializer, so it happens while the activity is being constructed.
     * The AndroidX Activity Result API requires registration before the activity is started.
     */
    ActivityResultLauncher<Intent> startActivityIntent = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            activityResultCallback
    );

    /**
     * The scanned image is ignored. Setting the expiry text runs it through textWatcherExpiryDate,
     * and the CVV field is emptied so it has to be typed again.
     */
    private void setCard(Card card, Bitmap originalCardImage) {
        editCreditCardNo.setText(card.getCardNumber());
        editCCExpiry.setText(card.getExpirationDate());
        editCVV.setText("");
    }

    /**
     * Build the intent to launch the scan intent.
     */
    private void onScanPress() {
        // Launched through startActivityIntent, so the scanner's result arrives in
        // activityResultCallback.
        Intent scanIntent = new ScanCardIntent.Builder(this)

                // optional params to customize layout
                .setScanCardHolder(true)
                .setScanExpirationDate(true)
                .setVibrationEnabled(false)
                .setHint("Hold your Card here")
                .setToolbarTitle("Scan card")
                .setSaveCard(true)
                .setManualInputButtonText("Manual input")
                .setMainColor(R.color.colorPrimary)
                .build();

        // Reached only after assertCameraPermission returned true or onRequestPermissionsResult
        // saw a grant.
        startActivityIntent.launch(scanIntent);

    }

    /**
     * Expiry text as the watcher last left it. A trailing "/" here tells a deleted slash apart
     * from digits typed forward.
     */
    String mLastInput = "";

    /**
     * Auto-formats the expiry as MM/yy. Each setText inside onTextChanged runs this watcher again,
     * nested, before the outer call goes on. Text that already parses as MM/yy skips the catch
     * body, so mLastInput is not updated then.
     */
    TextWatcher textWatcherExpiryDate = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String input = s.toString();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/yy", Locale.GERMANY);
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(sdf.parse(input));// all done
            } catch (ParseException e) {
                // Two digits typed forward, for example "12": a month of 12 or less gets a slash
                // appended and the cursor moved to the end. A value such as "13" is left as it is.
                if (s.length() == 2 && !mLastInput.endsWith("/") && TextUtils.isDigitsOnly(input)) {
                    int month = Integer.parseInt(input);
                    if (month <= 12) {
                        editCCExpiry.setText(editCCExpiry.getText().toString() + "/");
                        editCCExpiry.setSelection(editCCExpiry.getText().toString().length());
                    }
                } else if (s.length() == 2 && mLastInput.endsWith("/") && TextUtils.isDigitsOnly(input)) {
                    // Two digits right after mLastInput ended in "/" means the slash was just
                    // deleted. For example, "12/" becomes "12" and is cut to "1", so one backspace
                    // steps over the slash. A month over 12 here empties the field and shows a
                    // toast.
                    int month = Integer.parseInt(input);
                    if (month <= 12) {
                        editCCExpiry.setText(editCCExpiry.getText().toString().substring(0, 1));
                        editCCExpiry.setSelection(editCCExpiry.getText().toString().length());
                    } else {
                        // month is invalid
                        editCCExpiry.setText("");
                        editCCExpiry.setSelection(editCCExpiry.getText().toString().length());
                        Toast.makeText(getApplicationContext(), "Enter a valid month", Toast.LENGTH_LONG).show();
                    }
                } else if (s.length() == 1 && TextUtils.isDigitsOnly(input)) {
                    // A lone digit from 2 to 9 cannot start a two-digit month, so it is padded:
                    // "5" becomes "05/". The digits "0" and "1" wait for a second digit.
                    int month = Integer.parseInt(input);
                    if (month > 1) {
                        editCCExpiry.setText("0" + editCCExpiry.getText().toString() + "/");
                        editCCExpiry.setSelection(editCCExpiry.getText().toString().length());
                    }
                }
                // Recorded after any edits so the next call compares against the text now in the
                // field.
                mLastInput = editCCExpiry.getText().toString();
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Checks the expiry, card number and CVV, looks up the gateway record from the spinner value,
     * and dispatches on its code. Every early return goes through handleError, which also resets
     * the button.
     */
    private void getTheToken() {
        // "12/27" splits into ["12", "27"]. "12/" yields only ["12"] because split drops trailing
        // empty strings, and "1227" yields one part, so both count as unfilled.
        String[] expDate = editCCExpiry.getText().toString().split("/");

        int month = 0, year = 0;
        if (expDate != null && expDate.length == 2) {
            try {
                month = Integer.parseInt(expDate[0]);
                year = Integer.parseInt(expDate[1]);
                // A two-digit year is moved into the 2000s, so "27" becomes 2027. A year above 99
                // becomes 0 and then 2000. A non-numeric part is caught as an invalid expiry.
                year = year <= 99 ? year : 0;

                year = 2000 + year;
            } catch (Exception e) {
                handleError(editCCExpiry, getString(R.string.msg_invalid_expiry));
                return;
            }
        } else {
            handleError(editCCExpiry, getString(R.string.msg_fill_fields));
            return;
        }

        String cvv = editCVV.getText().toString().trim();

        // Only "-" is stripped from the number here.
        String cardNum = editCreditCardNo.getText().toString().replaceAll("-", "");
        String zip = editCCZipcode.getText().toString().trim();
        String address = editCCAddress.getText().toString().trim();

        // Only emptiness is checked here. payViaStripe runs Stripe's own card checks, while the
        // NMI path sends the fields as collected.
        if (TextUtils.isEmpty(cardNum)) {
            handleError(editCreditCardNo, getString(R.string.msg_fill_fields));
            return;
        }
        if (TextUtils.isEmpty(cvv)) {
            handleError(editCVV, getString(R.string.msg_fill_fields));
            return;
        }

        // The gateway record is looked up by the spinner's value. A null record or a code other
        // than "STRIPE" or "NMI" ends in the same toast.
        PaymentGatewayVO gatewayVO = PaymentDAO
                .getPaymentGatewayVO(CommonsDAO.getSpinnerValue(spinnerPaymentGateways));

        if (gatewayVO != null) {
            if (gatewayVO.code.equals("STRIPE")) {
                payViaStripe(cardNum, month, year, cvv, gatewayVO.key, gatewayVO.id, address, zip, cbSaveCard.isChecked());
            } else if (gatewayVO.code.equals("NMI")) {
                // A new task is created for each attempt, because an AsyncTask can be executed
                // only once.
                new PayViaNMITask().payViaNMI(cardNum, month, year, cvv, gatewayVO.id, cbSaveCard.isChecked(), String.valueOf(amount));
            } else {
                handleError(null, "Could not find payment gateway configurations on device");
            }
        } else {
            handleError(null, "Could not find payment gateway configurations on device");
        }

    }

    /**
     * Posts the raw card fields to the NMI tokenization URL. Redirects are turned off because the
     * token-id is read from the Location header of the 301 or 302 reply. This applies only to
     * the connection opened here. The method
     * returns null on any exception, "" when no token came back, and the token otherwise.
     * PayViaNMITask maps these to 0 and -1.
     */
    private String getNMITokenFromURL(String url, String card_number, String date, String cvv) {

        HttpURLConnection urlConnection = null;
        try {

            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("POST");

            urlConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.connect();

            // The date argument is MMYY, as built in doInBackground. All three values are sent as
            // a URL-encoded form body.
            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("billing-cc-number", card_number));
            params.add(new BasicNameValuePair("billing-cc-exp", date));
            params.add(new BasicNameValuePair("billing-cvv", cvv));

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(),
                    Charset.forName("UTF-8")));
            writer.write(getQuery(params));
            writer.flush();

            // getResponseCode completes the request and reads the status. Any status other than
            // 301 or 302 leaves tokenId as "".
            int response_code = urlConnection.getResponseCode();

            String tokenId = "";

            // the token is returned in the redirect location
            if (response_code == HttpURLConnection.HTTP_MOVED_TEMP || response_code == HttpURLConnection.HTTP_MOVED_PERM) {

                String location = urlConnection.getHeaderField("Location");
                if (location != null) {
                    // getQueryParameter returns null when "token-id" is absent, and the return
                    // below turns that into "". A Location ending in "?token-id=abc" yields "abc".
                    tokenId = Uri.parse(location).getQueryParameter("token-id");
                }
            }

            return tokenId != null ? tokenId : "";

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including both returns.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Joins the pairs as name=value with "&", encoding each side as UTF-8. For example, a number
     * "4111 1111" becomes "billing-cc-number=4111+1111", and an empty list gives "". A null value
     * makes URLEncoder throw, and the caller's catch then returns null.
     */
    private String getQuery(List<BasicNameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (BasicNameValuePair pair : params) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    public class NMITokenFailException extends Exception {
        private static final long serialVersionUID = 1L;

        public NMITokenFailException(String msg) {
            super(msg);
        }

    }

    /**
     * payViaNMI fills the fields and then calls execute(), so doInBackground reads them on the
     * worker thread. The result codes are 200 for a token, 0 for a server or network failure, and
     * -1 when no token came back.
     */
    public class PayViaNMITask extends AsyncTask<String, String, Integer> {

        String cardNumber;
        int month;
        int year;
        String cvc;
        String gatewayId;
        boolean saveCard;
        /**
         * The task's string copy of the amount, sent to getTokenizeCard. It hides the activity's
         * double amount, which proceedToPayment still reads.
         */
        private String amount;
        private String token;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress 50 marks the button busy, and the click handler ignores presses while it is
            // 50.
            btnPayNow.setProgress(50);
        }

        @Override
        protected Integer doInBackground(String... r) {

            // A null reply maps to 0. The reply must carry 200 in its "a" field, and "post_url"
            // gives the form target for getNMITokenFromURL.
            JSONObject obj = StreetInvoiceAPI.getTokenizeCard(gatewayId, customerId, saveCard, amount);
            if (obj == null) {
                return 0;
            }
            int stat = obj.optInt("a");

            if (stat == 200) {
                String tokenizeUrl = obj.optString("post_url");

                // Builds MMYY: month 3 becomes "03" and year 2027 becomes "27", giving "0327". A
                // year that is not four digits is kept whole.
                String date = String.valueOf(month);
                date = date.length() == 1 ? "0" + date : date;

                String y = String.valueOf(year);
                y = y.length() == 4 ? y.substring(2) : y;

                // This local hides the task's token field, so the field is set through this.token.
                String token = getNMITokenFromURL(tokenizeUrl, cardNumber, date + y, cvc);

                if (token == null) {
                    return 0;
                } else if (token.length() == 0) {
                    return -1;
                } else {
                    this.token = token;
                }
            } else {
                return 0;
            }
            return 200;
        }

        /**
         * Runs on the UI thread. The button is reset first, and only 200 goes on to
         * proceedToPayment, with the token stored by doInBackground.
         */
        @Override
        protected void onPostExecute(Integer r) {
            super.onPostExecute(r);
            resetProgreess();
            if (r == 0) {
                showMessage(getString(R.string.msg_net_error));
            } else if (r == -1) {
                showMessage(getString(R.string.msg_unable_token_gen));
            } else if (r == 200) {
                proceedToPayment(gatewayId, token, saveCard);
            }
        }

        /**
         * The varargs of doInBackground go unused, so execute() is called with no parameters.
         */
        public void payViaNMI(String cardNumber, int month, int year, String cvc, String gatewayId, boolean saveCard, String amount) {
            this.cardNumber = cardNumber;
            this.month = month;
            this.year = year;
            this.cvc = cvc;
            this.gatewayId = gatewayId;
            this.saveCard = saveCard;
            this.amount = amount;
            execute();
        }

    }

    /**
     * Builds a Stripe card with the number, expiry, CVC, zip and address. If validateCard passes,
     * it marks the button busy and asks Stripe for a token with the gateway's key. A token leads
     * to proceedToPayment; an error shows a toast and resets the button. On failed validation, the
     * first failing check among number, expiry and CVC picks the field that gets the error. If all
     * three pass, a generic toast is shown.
     */
    private void payViaStripe(final String cardNum, int month, int year, final String cvv, final String key,
                              final String gatewayId, final String address, final String zip, final boolean saveCard) {
        com.stripe.android.model.Card card = new com.stripe.android.model.Card(cardNum, month, year, cvv);
        card.setAddressZip(zip);
        card.setAddressLine1(address);

        boolean validation = card.validateCard();
        if (validation) {
            btnPayNow.setProgress(50);
            Stripe stripe = new Stripe();
            stripe.createToken(card, key, new TokenCallback() {

                @Override
                public void onSuccess(Token token) {
                    proceedToPayment(gatewayId, token.getId(), saveCard);
                }

                @Override
                public void onError(Exception error) {

                    // A connection failure shows the network message. Any other error shows the
                    // payment-failed text with the exception's message.
                    if (error instanceof APIConnectionException) {
                        Toast.makeText(PaymentViaCreditCard.this, getString(R.string.msg_net_error), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(PaymentViaCreditCard.this, getString(R.string.str_payment_failed, "" + error.getMessage()),
                                Toast.LENGTH_SHORT).show();
                    }
                    resetProgreess();
                }
            });
            // Returning here keeps the resetProgreess below from clearing the busy state while the
            // token request is still running.
            return;
        } else if (!card.validateNumber()) {
            handleError(editCreditCardNo, getString(R.string.msg_invalid_cardnum));
        } else if (!card.validateExpiryDate()) {
            handleError(editCCExpiry, getString(R.string.msg_invalid_expiry));
        } else if (!card.validateCVC()) {
            handleError(editCVV, getString(R.string.msg_invalid_cvc));
        } else {
            handleError(null, getString(R.string.msg_invalid_card));
        }
        resetProgreess();
    }

    /**
     * Packs the amount, token, gateway, fixed type "C", capture "1" and the save flag into JSON.
     * For example, amount 12.5 is sent as "12.5". Customer and method are added only when
     * non-empty. If a put throws, the exception is printed and no navigation happens.
     */
    protected void proceedToPayment(String gatewayId, String tokenId, boolean saveCard) {
        try {
            JSONObject OBJ = new JSONObject();
            OBJ.put("amt", String.valueOf(amount));
            OBJ.put("card_token", tokenId);
            OBJ.put("gateway", gatewayId);
            OBJ.put("type", "C");
            OBJ.put("capture", "1");
            OBJ.put("save_card", CommonsDAO.toString(saveCard));

            if (newPayment) {
                OBJ.put("payh_id_bb", paymentId);
            } else {
                OBJ.put("pay_id", paymentId);
            }

            if (!TextUtils.isEmpty(customerId)) {
                OBJ.put("cust", customerId);
            }
            if (!TextUtils.isEmpty(paymentMethodId)) {
                OBJ.put("method", paymentMethodId);
            }

            // Ends the busy state set by either gateway path before the progress screen opens.
            resetProgreess();
            Intent i = new Intent(PaymentViaCreditCard.this, PaymentProgressActivity.class);
            i.putExtra(PaymentProgressActivity.EXTRA_CC_OBJ, OBJ.toString());
            // Always false here, because the card details were entered on this screen.
            i.putExtra(PaymentProgressActivity.EXTRA_VIA_SAVED_CARD, false);
            startActivityForResult(i, REQ_PROCESS_PAYMENT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always resets the button. With a field, the error is shown inline and that field takes
     * focus; with null, a toast shows the text.
     */
    private void handleError(EditText input, String error) {
        resetProgreess();
        if (input != null) {
            input.setError(error);
            input.requestFocus();
        } else {
            Toast.makeText(PaymentViaCreditCard.this, error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Progress 0 lets the pay button accept clicks again, and the label is rebuilt from the
     * formatted amount.
     */
    public void resetProgreess() {
        btnPayNow.setProgress(0);
        btnPayNow.setText(getString(R.string.str_pay_n, NumberUtil.currencyFormat.format(amount)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful payment closes this screen and passes the result data back. Any other
        // result leaves the form open for another try.
        if (requestCode == REQ_PROCESS_PAYMENT && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Gateway record from getPaymentGatewayVO. Its id is sent as "gateway", its code picks the
     * payment path, and its key is passed to Stripe.
     */
    public static class PaymentGatewayVO {
        public String id;
        public String code;
        public String key;
    }

    /** One form field of the NMI post; android has no org.apache.http. */
    private static class BasicNameValuePair {
        /**
         * Immutable name and value, each passed through URLEncoder by getQuery.
         */
        private final String name, value;
        BasicNameValuePair(String name, String value) { this.name = name; this.value = value; }
        String getName() { return name; }
        String getValue() { return value; }
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }

}
