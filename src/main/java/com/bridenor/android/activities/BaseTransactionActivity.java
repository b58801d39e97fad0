/*
 * Base for transaction screens that swaps the action bar title for a spinner listing five
 * transaction types plus, when a customer is known, a customer entry.
 * showActionbarQuickNavigationList builds the list, selects the entry for the current screen and
 * attaches the selection listener only after a delay. A later pick passes the entry's action id
 * and the customer id to CustomerActionContext.performAction, then either closes this screen or
 * snaps the spinner back. onCreate and onPause cancel the transition animation when the launching
 * intent's flags equal the no-animation flag.
 */
package com.bridenor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.ViewStubCompat;

import com.bridenor.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseTransactionActivity extends BridenorBaseActivity {

    protected static final String SEARCH = "search_result";
    private AppCompatSpinner navSpinner = null;
    /**
     * Customer id stored when the spinner is built and passed along with every action picked from
     * it.
     */
    private long custID;
    private AdapterView.OnItemSelectedListener listner = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, final long id) {
            // Picking the entry already shown does nothing; this also swallows the selection event
            // caused by the delayed reset to pos below.
            if (pos == position) {
                return;
            }
            // ID_DETAIL is the search entry and keeps this screen open; when the action is refused or
            // is search, the spinner is reset to the current screen after 400 ms.
            if(CustomerActionContext.performAction(BaseTransactionActivity.this, (int) id, custID) && id != CustomerActionContext.ID_DETAIL) {//Not search
                finish();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navSpinner.setSelection(pos);
                    }
                }, 400);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
    /**
     * Index of the entry for the current screen, from 0 to 4, set from transType.
     */
    private int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flags must equal the no-animation flag exactly; an intent that also carries other
        // flags keeps its normal transition.
        if (getIntent().getFlags() == Intent.FLAG_ACTIVITY_NO_ANIMATION) {
            overridePendingTransition(0, 0);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Replaces the action bar title with a spinner; transType is a one-letter screen code and
     * custID -1 means no customer entry is added.
     */
    public void showActionbarQuickNavigationList(String transType, String customerName, long custID) {
        String custLabel = customerName;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        ViewStubCompat viewStub = findViewById(R.id.view_stub);
        viewStub.setLayoutResource(R.layout.quick_navigaton_spinner_layout);
        navSpinner = (AppCompatSpinner) viewStub.inflate();
        this.custID = custID;
        String[] from = {"title", "subtitle"};
        int[] to = {R.id.lbl_screen_title, R.id.lbl_screen_subtitle};
        List<Map<String, String>> menuDataList = new ArrayList<>();
        boolean isSearhResult = false;
        pos = 0;
        // SEARCH passed as the name marks a search result, so subtitles use fixed labels instead
        // of a customer name (see the loop below).
        if (customerName != null && customerName.equals(SEARCH)) {
            custLabel = getString(R.string.qn_title_menu_selected);
            isSearhResult = true;
        }
        // Letters are matched without regard to case; a letter other than I, C, E, P or R leaves
        // pos at 0, the first entry.
        if (transType.equalsIgnoreCase("I")) {
            pos = 0;
        } else if (transType.equalsIgnoreCase("C")) {
            pos = 1;
        } else if (transType.equalsIgnoreCase("E")) {
            pos = 2;
        } else if (transType.equalsIgnoreCase("P")) {
            pos = 3;
        } else if (transType.equalsIgnoreCase("R")) {
            pos = 4;
        }

        // The "id" values are the action ids passed to CustomerActionContext and differ from list
        // positions, e.g. credit sits at index 1 with ID_CREDIT (3).
        HashMap<String, String> stringMap = new HashMap<>();
        stringMap.put("id", String.valueOf(CustomerActionContext.ID_INVOICE));
        stringMap.put("title", getString(R.string.title_invoice));
        menuDataList.add(stringMap);
        stringMap = new HashMap<>();
        stringMap.put("id", String.valueOf(CustomerActionContext.ID_CREDIT));
        stringMap.put("title", getString(R.string.title_estimate));
        menuDataList.add(stringMap);
        stringMap = new HashMap<>();
        stringMap.put("id", String.valueOf(CustomerActionContext.ID_ESTIMATE));
        stringMap.put("title", getString(R.string.title_payment));
        menuDataList.add(stringMap);
        stringMap = new HashMap<>();
        stringMap.put("id", String.valueOf(CustomerActionContext.ID_PAYMENT));
        stringMap.put("title", getString(R.string.qn_title_credit));
        menuDataList.add(stringMap);
        stringMap = new HashMap<>();
        stringMap.put("id", String.valueOf(CustomerActionContext.ID_REFUND));
        stringMap.put("title", getString(R.string.qn_title_receipt));
        menuDataList.add(stringMap);

        // Only the five fixed entries get subtitles here, because the optional customer entry
        // added next sets its own. For a search opened with transType P, entry 3 reads the found
        // label and the rest read the selected label.
        for (int i = 0; i < 5; i++) {
            HashMap<String, String> map = (HashMap<String, String>) menuDataList.get(i);
            if (isSearhResult) {
                if (pos == i)
                    map.put("subtitle", getString(R.string.qn_title_label_found));
                else
                    map.put("subtitle", custLabel);
            } else
                map.put("subtitle", custLabel);
        }

        // With custID -1 the list has only five entries, so the listener never receives ID_DETAIL.
        if (custID != -1) {
            stringMap = new HashMap<>();
            stringMap.put("id", String.valueOf(CustomerActionContext.ID_DETAIL));
            stringMap.put("title", custLabel);
            stringMap.put("subtitle", getString(R.string.qn_title_menu_search));
            menuDataList.add(stringMap);
        }

        Context context = getSupportActionBar().getThemedContext();

        SimpleAdapter navigationMenuAdapter = new SimpleAdapter(context, menuDataList,
                R.layout.quick_navigaton_spinner, from, to) {
            @Override
            public long getItemId(int position) {
                // The entries are the HashMaps built above, so the cast holds; parsing the stored
                // id makes the listener's id argument the action id rather than the row index.
                HashMap<String, String> map = (HashMap<String, String>) getItem(position);
                return Long.parseLong(map.get("id"));
            }
        };

        navigationMenuAdapter.setDropDownViewResource(R.layout.quick_navigaton_spinner_dropdown);
        navigationMenuAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // SimpleAdapter passes an empty string for a null value, so a null customer name
                // hides the subtitle instead of leaving a blank line.
                if (view.getId() == R.id.lbl_screen_subtitle) {
                    if (TextUtils.isEmpty(textRepresentation)) {
                        view.setVisibility(View.GONE);
                        return true;
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                }
                // Returning false lets SimpleAdapter set the text itself; returning true above
                // skips that step for the hidden subtitle.
                return false;
            }
        });
        navSpinner.setAdapter(navigationMenuAdapter);
        navSpinner.setSelection(pos);
        // The listener is attached 500 ms later so that the selection made just above does not
        // count as a user pick and trigger navigation.
        navSpinner.postDelayed(new Runnable() {
            @Override
            public void run() {
                navSpinner.setOnItemSelectedListener(listner);
            }
        }, 500);
    }

    /**
     * Redeclared abstract so every transaction screen must supply its own back-button result.
     */
    @Override
    public abstract boolean onBackButtonClick();

    @Override
    public void onPause() {
        super.onPause();
        if (getIntent().getFlags() == Intent.FLAG_ACTIVITY_NO_ANIMATION) {
            overridePendingTransition(0, 0);
        }
    }


}
