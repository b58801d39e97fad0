/*
 * Base activity that gives every screen a shared layout with a toolbar and a view stub,
 * edge-to-edge inset padding, a dirty flag fed by change listeners, progress and alert dialogs,
 * orientation locking, PDF preview and a delete flow. Alerts and delete results both pass through
 * BaseViewModel. Callers post to it, and observers registered in onCreate turn the values into
 * dialogs, or into the deleteReceiver handler, on the main thread. A delete runs doDelete, then
 * the confirmation alert, delete, DeleteTask on the network executor, handleDeleteResponse,
 * postDeleteResult and deleteReceiver, which calls the onDelete hook on success. Subclasses must
 * implement onBackButtonClick, which decides whether both the toolbar home arrow and the hardware
 * back key may leave the screen.
 */
package com.bridenor.android.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.ViewStubCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.QueueDAO;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.fragments.AlertDialogFragment;
import com.bridenor.android.fragments.MyProgressDialogFragment;
import com.bridenor.android.fragments.OnAlertDialogClickListener;
import com.bridenor.android.util.AppExecutors;

import java.io.File;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BridenorBaseActivity extends AppCompatActivity
    implements OnAlertDialogClickListener {

  /**
   * Used as the action of the Intent that postDeleteResult hands to the view model; the code here
   * does not send it as a broadcast.
   */
  public static final String DELETE_BROADCAST =
      "com.bridenor.android.activities.BridenorBaseActivity.DELETE_ACTION";
  public static final String UPDATE_BROADCAST =
      "BridenorBaseActivity.UPDATE_DELETE_ACTION";
  protected static final int RESULT_DELETE = 110;
  protected static final int ID_ACTION_DELETE = 110;
  protected static JSONObject baseCustomerJsonObject;
  protected Handler handler;
  /**
   * True from onCreate until onDestroy; it does not change on pause or stop.
   */
  protected boolean isActivityRunning = false;
  /**
   * When true, lockOrientation returns at once and leaves the requested orientation as it is; it
   * is set through setOrintationLocked.
   */
  private boolean orintationLocked = false;
  /**
   * Set to true by any edit the three listeners below report, and cleared only through
   * setDirty(false); subclasses read it with isDirty.
   */
  private boolean dirty = false;
  /**
   * The dialog that _showVmAlert built, or null once it is dismissed or cancelled; onPause and
   * onResume use it to tell whether an alert is on screen.
   */
  private AlertDialog alertDialog;
  private BaseViewModel baseViewModel;
  private final TextWatcher textWatcher = new TextWatcher() {

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      dirty = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
  };
  private final AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
      dirty = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
  };

  private final CompoundButton.OnCheckedChangeListener checkListener =
      (buttonView, isChecked) -> dirty = true;

  /**
   * Takes the delete result from the view model, which holds it until this screen is started, so a
   * result that arrives while paused is still handled, and by this screen only.
   */
  private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Progress is hidden first, so the spinner from delete goes away even when nothing else is
      // shown, which happens when the message is null or empty, as for an unreadable server reply.
      hideProgress();

      Bundle bundle = intent.getExtras();
      if (bundle != null) {
        boolean result = bundle.getBoolean("success");
        String message = bundle.getString("message");
        if (!TextUtils.isEmpty(message)) {
          if (result) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            // onDelete runs only for a success with a non-empty message; it is empty here and is
            // the hook subclasses can override.
            onDelete();
          } else {
            showAlert(new AlertModel().setTitle(getString(R.string.common_deletion_failed))
                .setMessage(message));
          }
        }
      }

    }
  };

  /**
   * Asks for confirmation, then deletes the row from the local table with CommonsDAO.delete(table,
   * key, Id) and calls onDelete; no server request is made. The text uses the name
   * CommonsDAO.getValueByType returns for reference, and toLowerCase is called on it, so that
   * value must not be null.
   */
  public static void removeFromRecent(final BridenorBaseActivity activity, String reference, final String Id, final String table, final String key) {

    final String type = CommonsDAO.getValueByType(activity, reference);

    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
    alertDialog.setTitle(activity.getString(R.string.common_clear_item, type));
    alertDialog.setMessage(activity.getString(R.string.common_clear_message, type.toLowerCase()));

    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.common_yes),
        (dialog, which) -> {
          CommonsDAO.delete(table, key, Id);
          activity.onDelete();
        });

    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.common_cancel),
        (dialog, which) -> {
        });
    alertDialog.setCancelable(true);
    alertDialog.show();

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Called before the content view is set, so the window draws behind the system bars from the
    // start; the insets listener below pads the content back in.
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);
    // The no-argument Handler binds to the current thread's looper, which is the main one in
    // onCreate.
    handler = new Handler();
    setContentView(R.layout.base_layout);
    Toolbar toolbar = findViewById(R.id.base_action_toolbar);
    setSupportActionBar(toolbar);
    isActivityRunning = true;

    // Scoped to this activity, so the same BaseViewModel instance outlives a configuration change
    // along with its pending alert and delete result.
    baseViewModel = new ViewModelProvider(this).get(BaseViewModel.class);

    baseViewModel.getDeleteResult().observe(this, intent -> {
      if (intent == null) return;
      // The value is cleared before it is handled, so the same result is not replayed when the
      // observer becomes active again, for example after rotation.
      baseViewModel.getDeleteResult().setValue(null);
      deleteReceiver.onReceive(this, intent);
    });

    baseViewModel.getAlertModel().observe(this, alertModel -> {
      if (alertModel != null) {
        _showVmAlert(alertModel);
      }
    });

    // Stops the keyboard from opening on its own when the window gets focus.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_frame), (v, windowInsets) -> {
      Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
      int imeInset = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;

      // Apply system bar padding to root and IME padding to bottom only
      v.setPadding(systemInsets.left, 0, systemInsets.right, systemInsets.bottom + imeInset);
      return windowInsets;
    });
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    isActivityRunning = false;
  }

  /**
   * Inflates the subclass layout into the stub inside base_layout and returns that view. A
   * ViewStub can be inflated only once and then leaves the hierarchy, so call this a single time,
   * after super.onCreate has set base_layout.
   */
  public View setActivityLayout(int layoutResID) {
    ViewStubCompat stub = findViewById(R.id.viewStub);
    stub.setLayoutResource(layoutResID);
    return stub.inflate();
  }

  @Override
  public void onResume() {
    super.onResume();

    // An alert that onPause dismissed but the view model still holds is shown again, unless a
    // dialog is already visible, so it is not duplicated.
    if (baseViewModel.isAlertPending()) {
      if (alertDialog == null || !alertDialog.isShowing())
        baseViewModel.showAlertPending();
    }

  }

  @Override
  public void onPause() {
    // dismiss does not fire the cancel listener, so the view model keeps the alert and onResume
    // can show it again.
    super.onPause();
    if (alertDialog != null && alertDialog.isShowing())
      alertDialog.dismiss();
  }

  protected void showBackButton(boolean show) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setHomeButtonEnabled(show);
      actionBar.setDisplayHomeAsUpEnabled(show);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case android.R.id.home: {
        // The home arrow finishes the activity only when onBackButtonClick allows it, the same
        // rule onKeyDown applies to the back key.
        if (onBackButtonClick()) {
          finish();
        }
      }
      default:
        return super.onOptionsItemSelected(item);
    }

  }

  @Override
  public void onNegativeClick(DialogInterface dialogInterface, int i) {

  }

  @Override
  public void onNeutralClick(DialogInterface dialogInterface, int i) {

  }

  public void showMessage(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  /**
   * The view model's observer, set in onCreate, calls _showVmAlert on the main thread while this
   * screen is active.
   */
  public void showAlert(AlertModel alertModel) {
    baseViewModel.showAlert(alertModel);
  }

  private void _showVmAlert(AlertModel alertModel) {
    // The dialog is cancellable only when the model allows it or has no action, so an alert with
    // an action and no cancel option closes only through its positive button. An empty positive
    // label falls back to the common OK text.
    AlertDialog.Builder alertDialogBuilder
        = new AlertDialog.Builder(this)
        .setTitle(alertModel.title)
        .setMessage(alertModel.message)
        .setCancelable(alertModel.cancelable || alertModel.action == null)
        .setPositiveButton(TextUtils.isEmpty(alertModel.positiveLabel)
                ? getString(R.string.common_ok)
                : alertModel.positiveLabel,
            (dialog, which) -> {
              if (alertModel.action != null) {
                // The action is posted to the main-thread executor, so it runs after this click
                // handler returns, not inside it.
                AppExecutors.getInstance().mainThread().execute(alertModel.action);
              }
              baseViewModel.cancelAlert();

            })
        .setOnDismissListener(dialog -> {
          alertDialog = null;
        })
        .setOnCancelListener(dialog -> {
          // cancelAlert runs on the positive, negative and cancel paths, but not on a plain
          // dismiss such as the one in onPause.
          baseViewModel.cancelAlert();
          alertDialog = null;
        });

    if (alertModel.cancelable) {
      alertDialogBuilder.setNegativeButton(R.string.common_cancel,
          (dialog, which) -> {
            baseViewModel.cancelAlert();
          });
    }

    alertDialog = alertDialogBuilder.show();
  }


  /**
   * Unlike showMessage, this posts the toast to the main thread, so a worker thread such as the
   * network executor can call it.
   */
  public void showMessageSafe(String message) {

    AppExecutors.getInstance().mainThread().execute(() -> {
      Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

    });

  }

  public abstract boolean onBackButtonClick();

  protected void showDatePicker(DatePickerDialog.OnDateSetListener listener, Calendar calendar) {
    // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so the value passes
    // through unchanged.
    DatePickerDialog picker =
        new DatePickerDialog(this, listener, calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

    picker.show();
  }

  protected void lockOrientation(boolean lock) {

    if (orintationLocked) {
      return;
    }

    // Locking keeps the orientation now in use: landscape stays landscape, and anything else, an
    // undefined value included, becomes portrait. Unlocking hands control back to the sensor.
    if (lock) {
      int orientation = getResources().getConfiguration().orientation;

      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      } else {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    if ((keyCode == KeyEvent.KEYCODE_BACK)) {//override back button event
      // When onBackButtonClick refuses, returning true consumes the key and the activity stays;
      // otherwise the default handling runs.
      if (!onBackButtonClick()) {
        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * deleting is passed through to the server call: true deletes the record, false restores a
   * deleted one.
   */
  public void doDelete(String reference, String objectId, boolean deleting) {

    // Nothing is sent until the user taps the delete button; the action then calls delete on the
    // main thread.
    showAlert(new AlertModel()
        .setTitle(getString(R.string.common_delete_single))
        .setMessage(getString(R.string.common_delete_message))
        .setPositiveLabel(getString(R.string.common_delete))
        .setAction(() -> delete(reference, objectId, deleting))
        .setCancelable(true));

  }

  private void delete(String reference, String objectId, boolean deleting) {

    // Maps the reference to the local table and to the word in the progress title, for example
    // "INVH" to "Invoice_Header" and "Deleting invoice". "IMAG" gets an empty word and no table,
    // and an unlisted code leaves both null, so in those cases no queue entries are discarded.
    String action = null;
    String table = null;
    switch (reference) {
      case "CUST":
        table = "Customer";
        action = "customer";
        break;
      case "JOBS":
        table = "Jobs";
        action = "job";
        break;
      case "INVH":
        table = "Invoice_Header";
        action = "invoice";
        break;
      case "PAYH":
        table = "Payment_Header";
        action = "payment";
        break;
      case "ITEM":
        table = "Item";
        action = "item";
        break;
      case "IMAG":
        action = "";
    }

    if (!TextUtils.isEmpty(table)) {
      // The record's queued entries for this table are discarded before the server call is made.
      QueueDAO.discardFromQueue(table, objectId);
    }

    showProgress("Deleting " + action, getString(R.string.common_please_wait));

    // The request runs on the network executor and this method returns at once, so the progress
    // dialog stays up until deleteReceiver hides it.
    AppExecutors.getInstance().networkIO().execute(
        new DeleteTask(this, reference, objectId, deleting, table));

  }

  /**
   * Empty hook called after a successful delete, both from deleteReceiver and from
   * removeFromRecent.
   */
  public void onDelete() {
  }

  /**
   * Runs on the network thread; results reach the UI only through postDeleteResult, which
   * deleteReceiver handles on the main thread.
   */
  private void handleDeleteResponse(String response) {

    // A null result here leaves result false and message null, so deleteReceiver only hides the
    // progress.
    JSONObject jObj = CommonsDAO.verifyResponse(this, response);

    String tableName = null;
    String message = null;

    boolean result = false;
    if (jObj != null) {

      String respCode = jObj.optString("res_code");

      if (respCode.equalsIgnoreCase("OK")) {
        String objectType = jObj.optString("obj_code");
        String objectId = jObj.optString("obj_id");
        String type = jObj.optString("type");

        String keyColumn;
        // The server's obj_code picks the table and key column, not the reference the request
        // used. "IMAG" has no table, so nothing changes locally but success is still reported; an
        // unlisted code returns here without posting any result.
        switch (objectType) {
          case "CUST":
            tableName = "Customer";
            keyColumn = "CUST_Customer_ID";
            break;
          case "IMAG":
            keyColumn = null;
            break;
          case "INVH":
            tableName = "Invoice_Header";
            keyColumn = "INVH_Invoice_ID";
            break;
          case "ITEM":
            tableName = "Item";
            keyColumn = "ITEM_Item_ID";
            break;
          case "JOBS":
            tableName = "Jobs";
            keyColumn = "JOBS_Job_ID";
            break;
          case "PAYH":
            tableName = "Payment_Header";
            keyColumn = "PAYH_Payment_ID";
            break;
          default:
            return;
        }

        if (tableName != null) {
          // Sets the code's _deleted column, such as INVH_deleted, to "0" for an undelete and "1"
          // otherwise, on the row whose key column equals obj_id.
          QueueDAO.updateOther(tableName, objectType + "_deleted",
              "u".equalsIgnoreCase(type) ? "0" : "1", keyColumn, objectId);
        }

        // The server type "u" marks an undelete, which clears the _deleted column and changes the
        // message.
        message = "u".equalsIgnoreCase(type)
            ? "Undeleted successfully"
            : "Successfully deleted";
        result = true;

      } else {
        // For a code other than OK, the server's res_desc becomes the failure message; if it is
        // empty, no alert is shown.
        message = jObj.optString("res_desc");
      }
    }

    postDeleteResult(result, message);
  }

  /**
   * Hands a delete result to the view model, which keeps it until deleteReceiver takes it on the
   * main thread.
   */
  private void postDeleteResult(boolean success, String message) {
    Intent intent = new Intent(DELETE_BROADCAST);

    Bundle bundle = new Bundle();
    bundle.putBoolean("success", success);
    bundle.putString("message", message);

    intent.putExtras(bundle);

    // postValue is needed because this runs on the network thread. LiveData delivers the value on
    // the main thread, and if posts come faster than they are delivered, only the latest is kept.
    baseViewModel.getDeleteResult().postValue(intent);
  }

  protected boolean isDirty() {
    return dirty;
  }

  public void setDirty(boolean value) {
    dirty = value;
  }

  /**
   * addTextChangedListener adds to any watchers already on the field, while the Spinner, CheckBox
   * and SwitchCompat versions below replace the view's existing listener.
   */
  protected void addChangeListener(EditText editText) {

    if (editText != null) {
      editText.addTextChangedListener(textWatcher);
    }

  }

  protected void addChangeListener(Spinner spinner) {

    if (spinner != null) {
      spinner.setOnItemSelectedListener(selectListener);
    }

  }

  protected void addChangeListener(CheckBox checkBox) {

    if (checkBox != null) {
      checkBox.setOnCheckedChangeListener(checkListener);
    }

  }

  protected void addChangeListener(SwitchCompat switchCompat) {

    if (switchCompat != null) {
      switchCompat.setOnCheckedChangeListener(checkListener);
    }

  }

  protected void promptForSave() {
    // 1 is the type that onPositiveClick checks, so a positive click on this dialog finishes the
    // activity; any other type is ignored there.
    AlertDialogFragment alertDialogFragment =
        AlertDialogFragment.getInstance(1,
            getTitle().toString(),
            getString(R.string.common_unsaved_message),
            getString(R.string.common_save),
            getString(R.string.common_cancel),
            true);

    alertDialogFragment.show(getSupportFragmentManager(), null);
  }

  @Override
  public void onPositiveClick(DialogInterface dialogInterface, final int type) {

    if (type == 1) {
      finish();
    }

  }

  public void openPDFToPreview(String filePath, final String type) {

    if (TextUtils.isEmpty(filePath)) {
      return;
    }

    // Posted to the main thread so a worker thread can call this method.
    AppExecutors.getInstance().mainThread().execute(() -> {
      try {

        File file = new File(filePath);
        // The authority must match a FileProvider declared for the app, and the file must lie
        // under one of its paths. Otherwise getUriForFile throws IllegalArgumentException, which
        // the general catch below only prints.
        Uri uri = FileProvider
            .getUriForFile(BridenorBaseActivity.this, "com.bridenor.android.provider",
                file);

        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the viewer open the content URI, and NO_HISTORY keeps the viewer out
        // of the back stack once the user leaves it.
        pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.setDataAndType(uri, "application/pdf");

        BridenorBaseActivity.this.startActivity(pdfIntent);
      } catch (ActivityNotFoundException e) {

        // No installed app handles PDFs; the alert names the document type that
        // CommonsDAO.getValueByType returns.
        String dataType = CommonsDAO.getValueByType(BridenorBaseActivity.this, type);
        showAlert(new AlertModel()
            .setTitle(getString(R.string.common_failed_to_open_pdf, dataType))
            .setMessage(getString(R.string.common_no_pdf_viewer)));

      } catch (Exception e) {
        e.printStackTrace();
      }
    });

  }

  public void setOrintationLocked(boolean orintationLocked) {
    this.orintationLocked = orintationLocked;
  }

  protected void showProgress(String message) {
    showProgress(null, message);
  }

  protected void showProgress(String message, boolean cancelable) {
    showProgress(null, message, cancelable);
  }

  protected void showProgress(String title, String message) {
    showProgress(title, message, false);
  }

  protected void showProgress(String title, String message, boolean cancelable) {
    showProgress(title, message, cancelable, ProgressDialog.STYLE_SPINNER);
  }

  protected void showProgress(String title, String message, boolean cancelable,
                              int style) {

    // Each call adds a new fragment under the shared tag that hideProgress looks up.
    MyProgressDialogFragment.getInstance(title, message, cancelable)
        .show(getSupportFragmentManager(), "tag_common_progress");
  }

  protected void hideProgress() {

    if (getSupportFragmentManager() != null) {
      MyProgressDialogFragment dialog =
          (MyProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("tag_common_progress");

      if (dialog != null) {
        // dismissAllowingStateLoss avoids an exception when the activity state has already been
        // saved.
        dialog.dismissAllowingStateLoss();
      }
    }
  }

  protected void hideKeyboard(IBinder windowToken) {

    if (getCurrentFocus() == null || getCurrentFocus().getWindowToken() == null) {
      return;
    }

    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(windowToken, 0);

  }

  /**
   * Inner class, so run can call the activity's handleDeleteResponse and postDeleteResult
   * directly.
   */
  private class DeleteTask implements Runnable {
    Context context;
    String id;

    boolean delete;

    String objectType;

    String tableName;

    DeleteTask(Context context, String objectType, String id, boolean deleting, String tableName) {
      this.context = context;
      this.delete = deleting;
      this.id = id;
      this.objectType = objectType;
      this.tableName = tableName;
    }

    @Override
    public void run() {
      String response;

      try {
        response = StreetInvoiceAPI.deleteRecord(objectType, id, delete);
        handleDeleteResponse(response);
      } catch (JSONException e) {
        e.printStackTrace();
        postDeleteResult(false, TextUtils.isEmpty(e.getMessage())
            ? getString(R.string.common_deletion_failed) : e.getMessage());
      }
    }
  }


}
