/*
 * Lets the user draw or review a signature for an invoice and returns it to the calling screen
 * through the activity result. On start, the pad is filled in one of three ways. It shows a Base64
 * signature held in the static InvoiceDetailListActivity.signatureBitmap, fetches one from the
 * server with GetSignature, or shows a date watermark on an empty pad. Saving captures the view's
 * drawing cache, limits it to 800x600, and writes it back to that static field as Base64. A server
 * signature can be removed through doDelete, and onDelete then resets the pad and menu.
 */
package com.bridenor.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import com.bridenor.android.R;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.util.ScalingUtilities;
import com.bridenor.android.widget.SignatureView;

public class SignatureActivity extends BridenorBaseActivity {

	/**
	 * Drawing cache is enabled on this view in onCreate so that doSave can read its pixels.
	 */
	private SignatureView signatureView;
	public static final String ARG_TITLE = "ARG_TITLE";
	public static final String ARG_INVOICE_NUMBER = "ARG_INVOICE_NUMBER";
	public static final String ARG_TYPE = "ARG_TYPE";
	public static final String ARG_INVOICE_ID = "arg_invoice_id";
	public static final String ARG_SIGNATURE_EXIST = "arg_signature_exist";
	public static final String ARG_AUTO_SAVE = "arg_auto_save";
	private static final int ID_SAVE = 10;
	private static final int ID_DELETE = 11;
	private static final int ID_CLEAR = 12;
	/**
	 * Server id of the fetched signature image, taken from "img_id" and passed to doDelete.
	 */
	public String imgId;
	/**
	 * True only after a server signature has loaded; it decides whether onCreateOptionsMenu adds
	 * the Delete item.
	 */
	public boolean signatureExist = false;
	/**
	 * Set by onDelete so that onSave can report RESULT_DELETE when the pad is left empty after a
	 * deletion.
	 */
	private boolean signatureDeleted = false;
	private String invoiceID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBackButton(true);
		setOrintationLocked(true);
		final String title = getIntent().getStringExtra(ARG_TITLE);
		String invoiceNumber = getIntent().getStringExtra(ARG_INVOICE_NUMBER);
		Bundle args = getIntent().getExtras();
		if (args.containsKey(ARG_INVOICE_ID)) {
			invoiceID = getIntent().getStringExtra(ARG_INVOICE_ID);
		}
		this.setTitle(title);
		View layout = setActivityLayout(R.layout.layout_signature);
		signatureView = findViewById(R.id.signature);
		signatureView.setDrawingCacheEnabled(true);
		((TextView) layout.findViewById(R.id.txtInvoiceNumber))
				.setText(invoiceNumber);
		// A local bitmap wins only when the caller flags it and the static field is non-null.
		// Otherwise a server fetch is made when an invoice id was given, and a blank watermarked
		// pad is the last case.
		if (args.containsKey(ARG_SIGNATURE_EXIST)
				&& InvoiceDetailListActivity.signatureBitmap != null) {
			loadSignature();
		} else if (invoiceID != null) {
			new GetSignature().execute(invoiceID);
		} else {
			signatureView.showDateWaterMark();
		}
		CheckBox chk = findViewById(R.id.show_sig_on_save);
		// The checkbox state is stored at once under "show_segnature_on_save" and defaults to
		// true.
		chk.setChecked(SharedPreferenceUtil.getBoolean(
				"show_segnature_on_save", true));
		chk.setText(getString(R.string.show_signature_on_save, args.getString(ARG_TYPE)));
		chk.setOnCheckedChangeListener((v, isChecked) -> {
			SharedPreferenceUtil.putValue(
					"show_segnature_on_save",
					isChecked);
			SharedPreferenceUtil.save();
		});
		// Skip is offered only in auto-save mode; it cancels but still sends ARG_AUTO_SAVE back
		// with RESULT_CANCELED.
		if(args.getBoolean(ARG_AUTO_SAVE, false)){
			findViewById(R.id.btnSkip).setVisibility(View.VISIBLE);
			findViewById(R.id.btnSkip).setOnClickListener(view -> {
				Intent intent1 = new Intent();
				intent1.putExtra(ARG_AUTO_SAVE, true);
				setResult(RESULT_CANCELED, intent1);
				finish();
			});
		}else{
			findViewById(R.id.btnSkip).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Delete appears only for a fetched server signature, because it needs imgId;
		// invalidateOptionsMenu rebuilds this list when signatureExist changes.
		if(signatureExist){
			MenuItemCompat.setShowAsAction(
					menu.add(0, ID_DELETE, 0, getString(R.string.delete)).setIcon(R.drawable.ic_delete),
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS|MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		}
		MenuItemCompat.setShowAsAction(
				menu.add(0, ID_CLEAR, 0, getString(R.string.clear)).setIcon(R.drawable.ic_clear),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS|MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(
				menu.add(0, ID_SAVE, 0, getString(R.string.save)).setIcon(
						R.drawable.ic_save),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS|MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case ID_SAVE:
			onSave();
			break;

		case ID_CLEAR:
			// Clear wipes the strokes and restores the watermark, but leaves signatureDeleted
			// unchanged.
			signatureView.clear();
			signatureView.showDateWaterMark();
			break;

		case ID_DELETE:
			doDelete("IMAG", imgId, true);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onBackButtonClick() {
		return true;
	}

	private void onSave() {
		// Three outcomes: deleted and nothing drawn gives RESULT_DELETE; a drawing gives RESULT_OK
		// with the Base64 image in the static field; otherwise RESULT_CANCELED. Both of the last
		// two echo ARG_AUTO_SAVE.
		if (signatureDeleted && !signatureView.isSignaturePerformed()) {
			setResult(RESULT_DELETE);
			finish();
		} else if (signatureView.isSignaturePerformed()) {
			Bitmap saved = doSave();
			if (saved == null) {
				return;
			}
			InvoiceDetailListActivity.signatureBitmap = CommonUtils
					.getBitmapInBase64(saved);
			Intent intent = new Intent();
			Bundle args = getIntent().getExtras();
			if(args != null) {
				intent.putExtra(ARG_AUTO_SAVE, args.getBoolean(ARG_AUTO_SAVE));
			}
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Intent intent = new Intent();
			Bundle args = getIntent().getExtras();
			if(args != null) {
				intent.putExtra(ARG_AUTO_SAVE, args.getBoolean(ARG_AUTO_SAVE));
			}
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	private void loadSignature() {
		handler.postDelayed(() -> {
			// The static field is checked again inside the 300 ms delayed task, because it may
			// change before the task runs.
			if (InvoiceDetailListActivity.signatureBitmap != null) {
				signatureView.setBitmap(CommonUtils
						.getBitmap(InvoiceDetailListActivity.signatureBitmap));
			} else {
				signatureView.showDateWaterMark();
			}
		}, 300);
	}

	public Bitmap doSave() {
		Bitmap bmp = null;
		try {
			// The background is filled white before the cache is built, so the captured bitmap has
			// a white ground behind the strokes.
			signatureView.setBackgroundColor(Color.WHITE);
			signatureView.invalidate();
			signatureView.buildDrawingCache();
			bmp = signatureView.getDrawingCache();
			
			// A 1080x720 cache exceeds the width limit and is scaled with FIT into the 800x600
			// box; a 700x500 cache is returned as is.
			if(bmp.getWidth() > 800 || bmp.getHeight() > 600) {
				Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(bmp, 800, 600, ScalingUtilities.ScalingLogic.FIT);
				// The unscaled cache bitmap is recycled only when a scaled copy replaces it.
				bmp.recycle();
				bmp = scaledBitmap;
			}
		} catch (Exception e) {
			// Any failure shows the exception text and yields null instead of a bitmap.
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
			return null;
		}
		return bmp;
	}

	@Override
	public void onDelete() {
		signatureExist = false;
		signatureDeleted = true;
		// The flags change at once, while the view reset is posted to handler and skipped if
		// handler is null. Rebuilding the menu drops Delete, since signatureExist is now false.
		if (handler != null) {
			handler.post(() -> {
				signatureView.clear();
				signatureView.showDateWaterMark();
				invalidateOptionsMenu();
			});
		}
	}

	/**
	 * Hides the pad and its buttons behind a progress bar while the server signature loads.
	 */
	private class GetSignature extends AsyncTask<String, Void, Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			signatureView.setVisibility(View.INVISIBLE);
			findViewById(R.id.btnClear).setVisibility(View.INVISIBLE);
			findViewById(R.id.btnSave).setVisibility(View.INVISIBLE);
		}

		@Override
		protected Response doInBackground(String... params) {
			// Requests the signature with type "INVH" for the invoice id given to execute.
			return StreetInvoiceAPI.getSignature("INVH", params[0]);
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			try {
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			signatureView.setVisibility(View.VISIBLE);
			findViewById(R.id.btnClear).setVisibility(View.VISIBLE);
			findViewById(R.id.btnSave).setVisibility(View.VISIBLE);
			// Only a 200 response with a non-empty, decodable "img_64" fills the pad; otherwise
			// the pad is shown empty, without a watermark, and Delete stays hidden.
			if (result != null && result.getCode() == 200) {
				try {
					String sig = result.getData().optString(
							"img_64");
					if (!TextUtils.isEmpty(sig)) {
						Bitmap sigBitmap = CommonUtils.getBitmap(sig);
						if (sigBitmap != null) {
							signatureView.setBitmap(sigBitmap);
							imgId = result.getData().optString(
									"img_id");
							signatureExist = true;
							invalidateOptionsMenu();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			} catch (Exception ex) {
				;
			}

		}
	}

}
