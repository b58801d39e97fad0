/*
 * Home screen shown after login, from which the user reaches every record list, search, create
 * flow, settings, help and sharing. onCreate first decides whether the user may stay here, sending
 * them to StartupActivity and finishing otherwise. On a fresh start it registers the push token.
 * It then builds the button grid and triggers a queue sync. Taps reach onClick by view id, and
 * menu picks reach onOptionsItemSelected by item id. Flows that need an answer (settings, new
 * invoice, customer picking for a payment or refund) come back through onActivityResult. The
 * customer-picking flow carries its transaction letter across the round trip in the transType
 * field.
 */
package com.bridenor.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.ui.BeaconActivity;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.bridenor.android.R;
import com.bridenor.android.dao.CommonKey;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.dao.User;
import com.bridenor.android.http.HttpPostRequest;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.sync.QueueDispatcher;
import com.bridenor.android.ui.feedback.FeedbackBottomSheet;
import com.bridenor.android.ui.report.ReportsMainActivity;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.util.Constants;
import com.parse.ParseInstallation;
import com.parse.ParsePush;

/**
 * One listener serves every dashboard view; onClick tells them apart by view id.
 */
public class DashboardActivity extends BridenorBaseActivity implements View.OnClickListener {

    /**
     * Only the presence of this intent extra is checked; its value is ignored.
     */
    public static final String ARG_SHOW_NOTIFICATION = "arg_show_notification";
    /**
     * ID_SEARCH and ID_ADD are the ids of the two submenu parents. They have no case in
     * onOptionsItemSelected, so they reach its default branch.
     */
    private static final int ID_SEARCH = 0;
    private static final int ID_FEEDBACK = 1;
    private static final int ID_ADD = 5;
    private static final int ID_REFRESH = 4;
    /**
     * These are menu item ids, compared only against MenuItem.getItemId. They share numbers with
     * the request codes without clashing, because request codes are only compared in
     * onActivityResult; for example, 10 is both ID_SEARCH_INVOICE and REQUEST_CODE_SETTING.
     */
    private static final int ID_NEW_CUSTOMER = 32,
            ID_NEW_INVOICE = 30,
            ID_NEW_PAYMENT = 31,
            ID_NEW_CREDIT = 34,
            ID_NEW_REFUND = 33,
            ID_NEW_ESTIMATE = 35,
            ID_NEW_ITEM = 36;
    private static final int ID_SEARCH_INVOICE = 10,
            ID_SEARCH_PAYMENT = 11,
            ID_SEARCH_CREDIT = 14,
            ID_SEARCH_REFUND = 13,
            ID_SEARCH_CUSTOMER = 12,
            ID_SEARCH_ESTIMATE = 15;
    private static final int ID_NOTIFICATIONS = 17;
    /**
     * Request codes matched in onActivityResult; the customer-picker flow uses
     * CommonKey.ACTION_SELECT_CUSTOMER.
     */
    private static final int REQUEST_CODE_SETTING = 10,
            REQUEST_NEW_INVOICE = 11;
    /**
     * Set to "P" by the new-payment menu item or "R" by the new-refund item just before the
     * customer picker starts. It is read back when the picker returns with request
     * ACTION_SELECT_CUSTOMER. It is kept in the saved instance state so it survives recreation.
     */
    private String transType;
    /**
     * Assigned in onCreate after the layout is set; showFeedbackBottomSheet dereferences it, so it
     * must not be called earlier.
     */
    private FeedbackBottomSheet feedbackBottomSheet;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the notification permission
     * answer.
     */
    private static final int NOTIF_PERMISSION_REQUEST = 1001;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Display.getSize gives the window size in pixels. It is read here and passed to
        // initDashboardButtons to choose the button orientation.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // The theme is set before super.onCreate and before any view is inflated, so the layout
        // set below is built with it.
        setTheme(R.style.Theme_Bridenor);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            transType = savedInstanceState.getString("state_trans_type");
        }
        Bundle extras = null;
        extras = getIntent().getExtras();
        // A null bundle means a fresh start rather than a recreation such as a rotation. The login
        // gate and push registration run only then.
        if (null == savedInstanceState) {
            // Remember-me path: the dashboard needs a uid already loaded in User. If the uid is
            // empty, it redirects and returns at once so no layout or listeners are set up on a
            // finishing activity.
            if (SharedPreferenceUtil.getBoolean("keep_login_me", false)) {
                if (TextUtils.isEmpty(User.getInstance().getUid())) {
                    Intent i = new Intent(this, StartupActivity.class);
                    startActivity(i);
                    finish();
                    return;
                }
            } else {
                // Without remember-me, the user may stay only when the launching intent carries
                // the "login_key_passed" extra. Null extras, or extras without that key, send them
                // to StartupActivity.
                boolean isUserStart = true;
                if (extras != null) {
                    isUserStart = !extras.containsKey("login_key_passed");
                }

                if (isUserStart) {
                    Intent i = new Intent(this, StartupActivity.class);
                    startActivity(i);
                    finish();
                    return;
                }
            }

            // Fetches the instance token from the Firebase app named "secondary". Because the
            // success listener is bound to this activity, it is dropped if the activity stops
            // first. A non-empty token is stored on the Parse installation and saved in the
            // background; a failure is not handled here.
            FirebaseInstanceId.getInstance(FirebaseApp.getInstance("secondary")).getInstanceId().addOnSuccessListener(this, instanceIdResult -> {
                String token = instanceIdResult.getToken();
                if (!TextUtils.isEmpty(token)) {
                    ParseInstallation.getCurrentInstallation().setDeviceToken(token);
                    ParseInstallation.getCurrentInstallation().saveInBackground();
                }
            });

            // Subscribes this installation to the Parse push channel whose name comes from
            // resources.
            ParsePush.subscribeInBackground(getString(R.string.channel_name));
        }
        // Every findViewById below depends on this layout, so it must come before
        // initDashboardButtons and the feedback sheet lookup.
        setActivityLayout(R.layout.activity_dashboard);
        setTitle(R.string.app_name);
        showBackButton(false);
        // This runs on every creation. onResume calls syncNow again, so a fresh start triggers it
        // twice in a row.
        QueueDispatcher.syncNow(DashboardActivity.this);
        // The start is posted through handler so it runs after onCreate returns, putting
        // NotificationActivity on top of a fully built dashboard.
        if (extras != null && extras.containsKey(ARG_SHOW_NOTIFICATION))
            handler.post(() -> startActivity(new Intent(this, NotificationActivity.class)));
        initDashboardButtons(width, height);
        initMixPanel();
        feedbackBottomSheet = findViewById(R.id.feedback_bottom_sheet);
        FeedbackBottomSheet.evaluateFeedbackPeriod();
        // The sheet can also appear later, one second after a new invoice returns RESULT_OK (see
        // onActivityResult).
        if (FeedbackBottomSheet.shouldAskForFeedback()) {
            showFeedbackBottomSheet();
        }
        // One-shot redirect. The flag is cleared and saved right after the invoice list starts, so
        // later creations of the dashboard skip it.
        if (SharedPreferenceUtil.getBoolean("move_to_invoice_first", false)) {
            Intent intent = new Intent(DashboardActivity.this, InvoiceListActivityNew.class);
            intent.putExtra("trans_type", "I");
            startActivity(intent);
            SharedPreferenceUtil.putValue("move_to_invoice_first", false);
            SharedPreferenceUtil.save();
        }
        // Runs last, so any permission dialog appears over the finished dashboard.
        checkNotificationPermission();
    }

    /**
     * Gives each dashboard view a selector in its own colour and this activity as click listener.
     * It then shows the optional home message. Finally it switches the buttons to a horizontal
     * layout on near-square or short portrait windows. The width and height are the pixel values
     * read in onCreate.
     */
    private void initDashboardButtons(int deviceWidth, int deviceHeight) {
        View invoice = findViewById(R.id.dashboard_invoice_btn);
        CommonUtils.setSelector(invoice, ResourcesCompat.getColor(getResources(), R.color.invoice_btn_color, null));
        invoice.setOnClickListener(this);

        View credits = findViewById(R.id.dashboard_credit_btn);
        CommonUtils.setSelector(credits, ResourcesCompat.getColor(getResources(), R.color.credit_btn_color, null));
        credits.setOnClickListener(this);

        View estimates = findViewById(R.id.dashboard_estimate_btn);
        CommonUtils.setSelector(estimates, ResourcesCompat.getColor(getResources(), R.color.estimate_btn_color, null));
        estimates.setOnClickListener(this);

        View customers = findViewById(R.id.dashboard_customer_btn);
        CommonUtils.setSelector(customers, ResourcesCompat.getColor(getResources(), R.color.customer_btn_color, null));
        customers.setOnClickListener(this);

        View items = findViewById(R.id.dashboard_item_btn);
        CommonUtils.setSelector(items, ResourcesCompat.getColor(getResources(), R.color.item_btn_color, null));
        items.setOnClickListener(this);

        View payments = findViewById(R.id.dashboard_payment_btn);
        CommonUtils.setSelector(payments, ResourcesCompat.getColor(getResources(), R.color.payment_btn_color, null));
        payments.setOnClickListener(this);
        View refunds = findViewById(R.id.dashboard_refund_btn);

        CommonUtils.setSelector(refunds, ResourcesCompat.getColor(getResources(), R.color.refund_btn_color, null));
        refunds.setOnClickListener(this);
        View reports = findViewById(R.id.dashboard_report_btn);

        CommonUtils.setSelector(reports, ResourcesCompat.getColor(getResources(), R.color.report_btn_color, null));
        reports.setOnClickListener(this);
        View share = findViewById(R.id.dashboard_share_btn);
        CommonUtils.setSelector(share, ResourcesCompat.getColor(getResources(), R.color.share_btn_color, null));
        share.setOnClickListener(this);
        View beacon = findViewById(R.id.dashboard_beacon_btn);
        CommonUtils.setSelector(beacon, ResourcesCompat.getColor(getResources(), R.color.beacon_btn_color, null));
        beacon.setOnClickListener(this);
        // The beacon colour is reused for the feedback and settings buttons.
        int greyLightColor = ContextCompat.getColor(this, R.color.beacon_btn_color);
        View feedback = findViewById(R.id.dashboard_feedback_btn);
        CommonUtils.setSelector(feedback, greyLightColor);
        feedback.setOnClickListener(this);
        View btnSettings = findViewById(R.id.dashboard_setting_btn);

        CommonUtils.setSelector(btnSettings, greyLightColor);
        btnSettings.setOnClickListener(this);
        // homeMsg is split on "<link>". Part 0 is shown as HTML in message_label. If a part 1
        // exists, it becomes the tag of the tap layout, and onClick opens it in WebviewActivity.
        // For example, "A<link>B" gives ["A","B"]: the label shows A with both icons, and the tag
        // is B. "A<link>" gives ["A"], because split drops trailing empty strings, so only text is
        // shown. "<link>B" leaves part 0 empty, so nothing is shown at all.
        if (!TextUtils.isEmpty(SystemPreference.homeMsg)) {
            String[] msgArr = SystemPreference.homeMsg.split("<link>");
            if (msgArr.length != 0) {
                String msg = msgArr[0];
                if (msg != null && msg.length() > 0) {
                    TextView viewMessage = findViewById(R.id.message_label);
                    viewMessage.setText(Html.fromHtml(msgArr[0]));
                    if (msgArr.length > 1) {
                        viewMessage.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_warning),
                                null, ContextCompat.getDrawable(this, R.drawable.ic_open_bluecap), null);
                        viewMessage.setCompoundDrawablePadding(0);
                        final View tapMessageLayout = findViewById(R.id.tap_to_message_layout);
                        tapMessageLayout.setTag(msgArr[1]);
                        tapMessageLayout.setOnClickListener(this);
                        CommonUtils.setSelector(tapMessageLayout, ContextCompat.getColor(this, R.color.message_btn_color));
                    }
                }
            }
        }
        // The horizontal branch is taken when width equals height, when they differ by 1 to 10
        // pixels either way, or when height is at most 720 and the window is not landscape. For
        // example, 1080x1920 portrait stays vertical, 480x720 portrait turns horizontal, and
        // 1280x720 landscape stays vertical. The casts require these views to be LinearLayouts in
        // the layout.
        int widthDpi = deviceWidth;
        int heightDpi = deviceHeight;
        // Square-ish screens and small portrait screens lay the buttons out horizontally
        if (widthDpi == heightDpi || (widthDpi - heightDpi < 11 && widthDpi - heightDpi > 0) || (heightDpi - widthDpi < 11 && heightDpi - widthDpi > 0) || (heightDpi <= 720 && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)) {
            ((LinearLayout) invoice).setOrientation(LinearLayout.HORIZONTAL);
            ((LinearLayout) credits).setOrientation(LinearLayout.HORIZONTAL);
            ((LinearLayout) estimates).setOrientation(LinearLayout.HORIZONTAL);
            ((LinearLayout) payments).setOrientation(LinearLayout.HORIZONTAL);
            ((LinearLayout) refunds).setOrientation(LinearLayout.HORIZONTAL);
            ((LinearLayout) customers).setOrientation(LinearLayout.HORIZONTAL);
            ((LinearLayout) items).setOrientation(LinearLayout.HORIZONTAL);
            ((LinearLayout) btnSettings).setOrientation(LinearLayout.HORIZONTAL);
            ((LinearLayout) beacon).setOrientation(LinearLayout.HORIZONTAL);
            ((LinearLayout) feedback).setOrientation(LinearLayout.HORIZONTAL);
            // The divider is flipped as well. The reports label gets its short text, since reports
            // and share keep their own layout.
            LinearLayout divider = findViewById(R.id.listdivider);
            divider.setOrientation(LinearLayout.HORIZONTAL);
            TextView reportsLabel = findViewById(R.id.reports_label);
            reportsLabel.setText(R.string.txt_reports_short);
        }
    }

    /**
     * VOTE_UP records an up-vote and then asks for a store rating. Any other score asks for
     * written feedback. Both dialogs use the support fragment manager.
     */
    private void showFeedbackBottomSheet() {
        feedbackBottomSheet.show(score -> {
            if (score == Constants.Feedback.VOTE_UP) {
                feedbackBottomSheet.postVoteUp();
                feedbackBottomSheet.askForStoreRating(DashboardActivity.this,
                        getSupportFragmentManager());
            } else {
                feedbackBottomSheet.askForDetailFeedback(getSupportFragmentManager());
            }
        });
    }


    /**
     * Syncs before super.onResume, on every return to the dashboard, including after each child
     * activity closes.
     */
    @Override
    public void onResume() {
        QueueDispatcher.syncNow(DashboardActivity.this);
        super.onResume();
    }

    /**
     * Routes dashboard taps by view id. Credits, estimates and refunds first check their
     * SystemPreference flag and show the upgrade screen instead when it is off. The trans_type
     * letter tells the shared list screens what to load: I, C and E go to the invoice list, P and
     * R to the payment list.
     */
    @Override
    public void onClick(View v) {


        int id = v.getId();
        if (id == R.id.dashboard_customer_btn) {
            Intent i = new Intent(DashboardActivity.this, CustomerListActivity.class);
            startActivity(i);
        } else if (id == R.id.dashboard_invoice_btn) {
            Intent i = new Intent(DashboardActivity.this, InvoiceListActivityNew.class);
            i.putExtra("trans_type", "I");
            startActivity(i);
        } else if (id == R.id.dashboard_credit_btn) {
            if (!SystemPreference.enableCredits) {
                CommonsDAO.showUpgradeScreen(this, R.string.credits);
            } else {
                Intent i = new Intent(DashboardActivity.this, InvoiceListActivityNew.class);
                i.putExtra("trans_type", "C");
                startActivity(i);
            }
        } else if (id == R.id.dashboard_estimate_btn) {
            if (!SystemPreference.enableEstimate) {
                CommonsDAO.showUpgradeScreen(this, R.string.estimates);
            } else {
                Intent i = new Intent(DashboardActivity.this, InvoiceListActivityNew.class);
                i.putExtra("trans_type", "E");
                startActivity(i);
            }
        } else if (id == R.id.dashboard_refund_btn) {
            if (!SystemPreference.enableRefunds) {
                CommonsDAO.showUpgradeScreen(this, R.string.refunds);
            } else {
                Intent i = new Intent(DashboardActivity.this, PaymentListActivityNew.class);
                i.putExtra("trans_type", "R");
                startActivity(i);
            }
        } else if (id == R.id.dashboard_payment_btn) {
            Intent i = new Intent(DashboardActivity.this, PaymentListActivityNew.class);
            i.putExtra("trans_type", "P");
            startActivity(i);
        } else if (id == R.id.dashboard_item_btn) {
            // The item button reuses the item picker in DETAIL mode rather than a separate list
            // screen.
            Intent i = new Intent(DashboardActivity.this, NewItemPickActivity.class);
            i.putExtra("arg_multi_mode", NewItemPickActivity.Mode.DETAIL);
            startActivity(i);
        } else if (id == R.id.dashboard_feedback_btn) {
            Intent intent = new Intent(DashboardActivity.this, FeedbackActivity.class);
            startActivity(intent);
        } else if (id == R.id.dashboard_report_btn) {
            Intent intent = new Intent(DashboardActivity.this, ReportsMainActivity.class);
            startActivity(intent);
        } else if (id == R.id.dashboard_share_btn) {
            // The template from preferences has %USERID% replaced by the uid. For example, "Use
            // code %USERID%" with uid "abc" becomes "Use code abc". If either the template or the
            // uid is empty, the text stays "", but the chooser still opens with only the subject.
            String shareMessage = "";
            String stringMessage = SharedPreferenceUtil.getString("sharing_text", "");
            if (!TextUtils.isEmpty(stringMessage) && !TextUtils.isEmpty(User.getInstance().getUid())) {
                shareMessage = stringMessage.replaceAll("%USERID%",
                        User.getInstance().getUid());
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.share_subject));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(sharingIntent, "Share Via"));
        } else if (id == R.id.dashboard_setting_btn) {
            Intent intent = new Intent(DashboardActivity.this, SettingsActivity.class);
            intent.putExtra("is_loged_in", true);
            // Started for a result because settings can ask the dashboard to restart, log out or
            // resync (see onActivityResult).
            startActivityForResult(intent, REQUEST_CODE_SETTING);
        } else if (id == R.id.dashboard_beacon_btn) {
            // The uid and database version are attached as Beacon attributes before the help
            // screen opens.
            Beacon.addAttributeWithKey("uid", User.getInstance().getUid());
            Beacon.addAttributeWithKey("db_id", User.getInstance().getDbVer());
            BeaconActivity.open(this);
        } else if (id == R.id.tap_to_message_layout) {
            // The tag is set only when homeMsg had a link part. Without one, it is null,
            // TextUtils.isEmpty is true, and the tap does nothing.
            Object tag = v.getTag();
            String url = (String) tag;
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(this, WebviewActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }
    }

    /**
     * Handled ids return true, and anything else goes to the superclass. The new-invoice case
     * returns early when over the invoice limit. Feature-gated cases check the same
     * SystemPreference flags as the dashboard buttons.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ID_SEARCH_CUSTOMER: {
                startActivity(new Intent(DashboardActivity.this, CustomerListActivity.class));
                break;
            }
            case ID_SEARCH_PAYMENT: {
                Intent intent = new Intent(DashboardActivity.this, PaymentSearchActivity.class);
                intent.putExtra("trans_type", "P");
                startActivity(intent);
                break;
            }
            // A new payment first needs a customer. The letter is stored in transType, the
            // customer list opens in select mode, and onActivityResult continues with request
            // ACTION_SELECT_CUSTOMER.
            case ID_NEW_PAYMENT: {
                transType = "P";
                Intent openCustomers = new Intent(this, CustomerListActivity.class);
                openCustomers.putExtra("is_select_mode", true);
                startActivityForResult(openCustomers, CommonKey.ACTION_SELECT_CUSTOMER);
                break;
            }
            case ID_SEARCH_INVOICE: {
                Intent intent = new Intent(DashboardActivity.this, InvoiceSearchActivity.class);
                intent.putExtra("trans_type", "I");
                startActivity(intent);
                break;
            }
            case ID_SEARCH_CREDIT: {
                if (!SystemPreference.enableCredits) {
                    CommonsDAO.showUpgradeScreen(this, R.string.credits);
                } else {
                    Intent intent = new Intent(DashboardActivity.this,
                            InvoiceSearchActivity.class);
                    intent.putExtra("trans_type", "C");
                    startActivity(intent);
                }
                break;
            }
            case ID_SEARCH_REFUND: {
                if (!SystemPreference.enableRefunds) {
                    CommonsDAO.showUpgradeScreen(this, R.string.refunds);
                } else {
                    Intent intent = new Intent(DashboardActivity.this, PaymentSearchActivity.class);
                    intent.putExtra("trans_type", "R");
                    startActivity(intent);
                }
                break;
            }
            case ID_SEARCH_ESTIMATE: {
                if (!SystemPreference.enableEstimate) {
                    CommonsDAO.showUpgradeScreen(this, R.string.estimates);
                } else {
                    Intent intent = new Intent(DashboardActivity.this,
                            InvoiceSearchActivity.class);
                    intent.putExtra("trans_type", "E");
                    startActivity(intent);
                }
                break;
            }
            case ID_NOTIFICATIONS:
                startActivity(new Intent(this, NotificationActivity.class));
                break;
            case ID_FEEDBACK:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            // Queues a sync and also opens SyncActivity so the user sees its progress screen.
            case ID_REFRESH:
                QueueDispatcher.syncNow(DashboardActivity.this);
                startActivity(new Intent(this, SyncActivity.class));
                break;
            case ID_NEW_CREDIT:
                if (!SystemPreference.enableCredits) {
                    CommonsDAO.showUpgradeScreen(this, R.string.credits);
                } else {
                    startActivity(InvoiceDetailListActivity.getIntentForNewRecord(this, "C"));
                }
                break;
            case ID_NEW_REFUND:
                if (!SystemPreference.enableRefunds) {
                    CommonsDAO.showUpgradeScreen(this, R.string.refunds);
                } else {
                    transType = "R";
                    Intent intent = new Intent(DashboardActivity.this, CustomerListActivity.class);
                    intent.putExtra("is_select_mode", true);
                    startActivityForResult(intent, CommonKey.ACTION_SELECT_CUSTOMER);
                }
                break;
            case ID_NEW_INVOICE:
                // This uses the String overload of showUpgradeScreen with the limit message, and
                // returns right away so no invoice screen opens.
                if (SystemPreference.overInvoiceLimit) {
                    CommonsDAO.showUpgradeScreen(this, getString(R.string.invoiceLimitExceeded));
                    return true;
                }
                // Started for a result so that a successful save can prompt the feedback sheet.
                startActivityForResult(InvoiceDetailListActivity.getIntentForNewRecord(this, "I"),
                        REQUEST_NEW_INVOICE);
                break;
            case ID_NEW_ESTIMATE:
                if (!SystemPreference.enableEstimate) {
                    CommonsDAO.showUpgradeScreen(this, R.string.estimates);
                } else {
                    startActivity(InvoiceDetailListActivity.getIntentForNewRecord(this, "E"));
                }
                break;
            case ID_NEW_CUSTOMER:
                Intent intent = new Intent(DashboardActivity.this, CustomerAddEditActivity.class);
                // An _id of -1L with select_mode false opens CustomerAddEditActivity to create a
                // customer rather than edit or pick one.
                intent.putExtra("_id", -1L);
                intent.putExtra("select_mode", false);
                startActivity(intent);
                break;
            case ID_NEW_ITEM:
                startActivity(new Intent(this, ItemAddEditActivity.class));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Opens the payment editor for a new record. It passes the picked customer's JSON and the P or
     * R letter, with "{}" as the starting record data.
     */
    private void callNewPaymentActivity(String jsonCustomer, String transType) {
        Intent intent = new Intent(DashboardActivity.this, PaymentAddEditActivity.class);
        intent.putExtra("trans_type", transType);
        intent.putExtra("isNew", true);
        intent.putExtra("jsonCustomer", jsonCustomer);
        intent.putExtra("json_data", "{}");
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("state_trans_type", transType);
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }

    /**
     * Logs out the user, then restarts at StartupActivity. extra_logout_google is true only when
     * login_me_via is "go"; the default "email" makes it false.
     */
    private void doLogout() {
        User.getInstance().logout();
        Intent i = new Intent(this, StartupActivity.class);
        i.putExtra("extra_logout_google",
                SharedPreferenceUtil.getString("login_me_via", "email").equals("go"));
        startActivity(i);
        finish();
    }

    /**
     * Flushes queued Mixpanel events after super.onDestroy. Any exception is printed and swallowed
     * so teardown carries on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            CommonsDAO.getMixpanelInstance(this).flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds two submenus. "New" is always shown as an action, and "Search" only when there is
     * room. Each child id matches a case in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        SubMenu addMenu = menu.addSubMenu(0, ID_ADD, 0, "New").setIcon(
                R.drawable.ic_action_new2);
        MenuItemCompat.setShowAsAction(addMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
        addMenu.add(0, ID_NEW_CUSTOMER, 0, getString(R.string.customers));
        addMenu.add(0, ID_NEW_INVOICE, 0, getString(R.string.invoices));
        addMenu.add(0, ID_NEW_CREDIT, 0, getString(R.string.credits));
        addMenu.add(0, ID_NEW_ESTIMATE, 0, getString(R.string.estimates));
        addMenu.add(0, ID_NEW_PAYMENT, 0, getString(R.string.payments));
        addMenu.add(0, ID_NEW_REFUND, 0, getString(R.string.refunds));
        addMenu.add(0, ID_NEW_ITEM, 0, getString(R.string.items));
        SubMenu searchMenu = menu.addSubMenu(0, ID_SEARCH, 0, "Search").setIcon(
                R.drawable.action_search);
        MenuItemCompat.setShowAsAction(searchMenu.getItem(), MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchMenu.add(0, ID_SEARCH_CUSTOMER, 0, getString(R.string.customers));
        searchMenu.add(0, ID_SEARCH_INVOICE, 0, getString(R.string.invoices));
        searchMenu.add(0, ID_SEARCH_CREDIT, 0, getString(R.string.credits));
        searchMenu.add(0, ID_SEARCH_ESTIMATE, 0, getString(R.string.estimates));
        searchMenu.add(0, ID_SEARCH_PAYMENT, 0, getString(R.string.payments));
        searchMenu.add(0, ID_SEARCH_REFUND, 0, getString(R.string.refunds));
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_NEW_INVOICE:
                // The sheet is shown one second later through handler, after the dashboard is
                // visible again.
                if (resultCode == RESULT_OK && FeedbackBottomSheet.shouldAskForFeedback()) {
                    handler.postDelayed(this::showFeedbackBottomSheet, 1000);
                }
                break;
            case REQUEST_CODE_SETTING:
                // Activity.RESULT_OK is -1, so it cannot clash with the custom codes RESULT_LOGOUT
                // and RESULT_RESYNC. RESULT_OK restarts at StartupActivity with extra_logout_google
                // saved as true. RESULT_LOGOUT runs doLogout, and RESULT_RESYNC resyncs and opens
                // SyncActivity to check transactions.
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(DashboardActivity.this, StartupActivity.class);
                    SharedPreferenceUtil.putValue("extra_logout_google", true);
                    SharedPreferenceUtil.save();
                    startActivity(intent);
                    finish();
                } else if (resultCode == SettingsActivity.RESULT_LOGOUT) {
                    doLogout();
                } else if (resultCode == SettingsActivity.RESULT_RESYNC) {
                    QueueDispatcher.syncNow(DashboardActivity.this);
                    Intent intent = new Intent(DashboardActivity.this, SyncActivity.class);
                    intent.putExtra("arg_check_for_transaction", true);
                    startActivity(intent);
                }
                break;
            case CommonKey.ACTION_SELECT_CUSTOMER:
                // customer picked for a new payment or refund
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK the picker is expected to return extras holding jsonCustomer.
                    // The transaction letter comes from the transType field set before launch.
                    Bundle bundle = data.getExtras();
                    String jsonCustomer = bundle.getString("jsonCustomer");
                    callNewPaymentActivity(jsonCustomer, transType);
                }
                break;
        }
    }

    /**
     * Picks the dev project token when HttpPostRequest.url contains "dev/", otherwise the
     * production token; a null url counts as production. The instance returned here is not kept,
     * and onDestroy fetches one through CommonsDAO.getMixpanelInstance.
     */
    private void initMixPanel() {
        String project_token = null;
        project_token =
                (HttpPostRequest.url != null && HttpPostRequest.url.contains("dev/")) ?
                        getString(R.string.mp_token_dev) :
                        getString(R.string.mp_token);
        MixpanelAPI.getInstance(this, project_token, false);
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
     * skip the check.
     */
    private void checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestNotificationPermission();
            }
        }
    }

    /**
     * When no rationale is due, the request goes straight to the system. That covers the first ask
     * and a permanent denial, where the system refuses without a dialog. Otherwise an explanation
     * dialog is shown first, and only OK sends the request; Cancel does nothing.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        NOTIF_PERMISSION_REQUEST);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("Permission needed")
                        .setMessage("We need notification permission to alert you.")
                        .setPositiveButton("OK", (dialog, which) ->
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                        NOTIF_PERMISSION_REQUEST))
                        .setNegativeButton("Cancel", null)
                        .show();
            }
    }

    /**
     * A grant needs no action. After a denial, the toast appears only while a rationale is still
     * due, so a permanent denial ends silently.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIF_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
                ) {
                    Toast.makeText(this, "Permission denied!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
