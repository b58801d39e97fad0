/*
 * Picks a date span or an explicit date range. The spans are the entries of the filter_date_options
 * array (job_date_spans lists the same spans), numbered from 1 in this order: 1 last 7 days,
 * 2 last 30 days, 3 last 90 days, 4 last 6 months, 5 last 12 months, 6 this year; every span ends
 * now. With arg_quick_date a picked span is returned as arg_date_span; otherwise (reports) it
 * is returned as arg_start_date/arg_end_date and remembered as report_saved_date_span.
 */
package com.bridenor.android.ui.report;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.bridenor.android.R;
import com.bridenor.android.activities.BridenorBaseActivity;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class DatePickerActivity extends BridenorBaseActivity implements View.OnClickListener {

    public static final String ARG_DATE_SPAN = "arg_date_span";
    public static final String ARG_START_DATE = "arg_start_date";
    public static final String ARG_END_DATE = "arg_end_date";
    public static final String ARG_QUICK_DATE = "arg_quick_date";

    /**
     * The bounds of the explicit range, taken from the intent's extras or the defaults; the date
     * dialog changes them in place.
     */
    private Calendar startDate;
    private Calendar endDate;
    private Button btnStartDate;
    private Button btnEndDate;
    /**
     * Taken from ARG_QUICK_DATE; it decides which extras a picked span returns.
     */
    private boolean quickDate;

    /**
     * Start of the 1-based span (see the class comment); an unknown index gives the start of
     * today.
     */
    public static Date getStartDateByFixedSpan(int spanIndex) {
        // Starts from midnight today, so every span starts at 00:00; for example span 1 picked at
        // 15:20 gives 00:00 seven days earlier.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        switch (spanIndex) {
            case 1:
                c.add(Calendar.DAY_OF_MONTH, -7);
                break;
            case 2:
                c.add(Calendar.DAY_OF_MONTH, -30);
                break;
            case 3:
                c.add(Calendar.DAY_OF_MONTH, -90);
                break;
            case 4:
                // Calendar month arithmetic clamps the day to the target month's length, so from
                // the 31st, six months back can land on the 30th.
                c.add(Calendar.MONTH, -6);
                break;
            case 5:
                c.add(Calendar.MONTH, -12);
                break;
            case 6:
                // Day 1 of the current year, at the midnight set above.
                c.set(Calendar.DAY_OF_YEAR, 1);
                break;
        }
        return c.getTime();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBackButton(true);
        setTitle(R.string.date_picker_title);
        View view = setActivityLayout(R.layout.activity_date_picker);
        Intent intent = getIntent();
        quickDate = intent.getBooleanExtra(ARG_QUICK_DATE, false);
        // 0 when the extra is absent, which the default below treats as no span.
        int span = intent.getIntExtra(ARG_DATE_SPAN, 0);

        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
        // An explicit start extra wins; otherwise the span extra is used, or span 2 when there is
        // none, so with no extras the range is midnight 30 days ago to now.
        startDate.setTimeInMillis(intent.getLongExtra(ARG_START_DATE,
                getStartDateByFixedSpan(span > 0 ? span : 2).getTime()));
        endDate.setTimeInMillis(intent.getLongExtra(ARG_END_DATE, System.currentTimeMillis()));

        ListView listSpans = view.findViewById(R.id.list_spans);
        listSpans.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.filter_date_options)));
        // List positions count from 0 and spans from 1, so position 0 is span 1; this holds only
        // while filter_date_options keeps the order of the switch cases.
        listSpans.setOnItemClickListener((parent, v, position, id) -> onSpanPicked(position + 1));

        btnStartDate = view.findViewById(R.id.btn_start_date);
        btnEndDate = view.findViewById(R.id.btn_end_date);
        btnStartDate.setOnClickListener(this);
        btnEndDate.setOnClickListener(this);
        view.findViewById(R.id.btn_apply_range).setOnClickListener(this);
        updateDateButtons();
    }

    private void onSpanPicked(int span) {
        Intent data = new Intent();
        if (quickDate) {
            data.putExtra(ARG_DATE_SPAN, span);
        } else {
            // Only the report path remembers the span; the quick path returns just the index, and
            // the caller can turn it into dates with getStartDateByFixedSpan.
            SharedPreferenceUtil.putValue("report_saved_date_span", span);
            SharedPreferenceUtil.save();
            data.putExtra(ARG_START_DATE, getStartDateByFixedSpan(span).getTime());
            // The end is the moment of the pick, not the end of that day.
            data.putExtra(ARG_END_DATE, System.currentTimeMillis());
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private void updateDateButtons() {
        btnStartDate.setText(DateUtils.displayDateFormat.format(startDate.getTime()));
        btnEndDate.setText(DateUtils.displayDateFormat.format(endDate.getTime()));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_apply_range) {
            // A start and end that are equal pass; only an end strictly before the start is
            // rejected.
            if (endDate.before(startDate)) {
                showMessage(getString(R.string.date_picker_range_invalid));
                return;
            }
            Intent data = new Intent();
            // A range result carries no span and saves nothing to report_saved_date_span, in quick
            // mode as well.
            data.putExtra(ARG_START_DATE, startDate.getTimeInMillis());
            data.putExtra(ARG_END_DATE, endDate.getTimeInMillis());
            setResult(RESULT_OK, data);
            finish();
        } else {
            // The chosen Calendar is captured and changed in place; set(year, month, day) keeps
            // its time of day, so a start from a span stays at 00:00 and a default end keeps the
            // time the screen opened.
            Calendar date = id == R.id.btn_start_date ? startDate : endDate;
            showDatePicker((picker, year, month, day) -> {
                date.set(year, month, day);
                updateDateButtons();
            }, date);
        }
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }
}
