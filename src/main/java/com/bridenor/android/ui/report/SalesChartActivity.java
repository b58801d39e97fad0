/*
 * Fetches a report from the server and shows it as a stacked bar chart, either sales over a chosen
 * date span or aging, for one customer when a "cust_id" extra is given. onCreate reads the chart
 * type, sets up the date-span button and the group spinner, then starts a fetch; a new group, a
 * new date range or a retry tap each start another fetch, which cancels any pending one.
 * FetchReportData reads the spinner and dates on the UI thread, posts the request in the
 * background, then builds the renderer and dataset from the response's "series", "y_value",
 * "x_lable", "min" and "max" fields. Tapping a bar shows a custom toast with that column's label
 * and values. The chosen group index is kept in shared preferences across launches.
 */
package com.bridenor.android.ui.report;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bridenor.android.R;
import com.bridenor.android.activities.BridenorBaseActivity;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.http.HttpBlockingPostRequest;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.util.DateUtils;
import com.bridenor.android.util.NumberUtil;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesChartActivity extends BridenorBaseActivity {
	/**
	 * Intent extra holding the chart type; onCreate and the request body compare it against the
	 * two type constants below.
	 */
	public static final String ARG_CHART = "arg_chart";
	protected static final int REQ_PICK_DATE_RANGE = 10;
	public final static String CHART_TYPE_SALES = "sales";
	public final static String CHART_TYPE_AGING = "aging";

	/**
	 * Group titles indexed by spinner position; the title at the selected position is sent as the
	 * request's "group" field.
	 */
	private String[] groupArray;
	private Date startDate;
	private Date endDate;
	/**
	 * Stays null unless the "cust_id" extra is given; JSONObject.put with a null value removes the
	 * key, so the request then has no "cust_id" at all.
	 */
	private String customerId;
	private String chartType = null;

	private Spinner spinnerReportGroup;

	/**
	 * Attached only in onStart, after onCreate has restored the saved position and started the
	 * first fetch; each selection stores its index under "report_saved_group_by" and fetches
	 * again.
	 */
	private AdapterView.OnItemSelectedListener groupChangeListner = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// save the selected group no.
			SharedPreferenceUtil.putValue("report_saved_group_by", position);
			SharedPreferenceUtil.save();

			// fetch the report
			fetchReport();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * The pending fetch, if any; fetchReport cancels it before starting a new one and
	 * onPostExecute sets it back to null.
	 */
	private AsyncTask<Void, Void, String> fetchReport;
	private View progressBarReport;
	private ViewGroup reportContent;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		ViewGroup parentView = (ViewGroup) setActivityLayout(R.layout.activity_sales_chart);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("cust_id")) {
				customerId = extras.getString("cust_id");
			}
			chartType = extras.getString(ARG_CHART);
		}
		TextView descriptionTv = findViewById(R.id.description);
		// Aging charts hide the date-span row and button, and their requests carry no "f_date" or
		// "t_date".
		if (chartType.equals(CHART_TYPE_SALES)) {
			descriptionTv.setText(R.string.report_sales_span_msg);
			setTitle(R.string.report_title_total_sales);
		} else if (chartType.equals(CHART_TYPE_AGING)) {
			findViewById(R.id.linear_layout_chart_date_span).setVisibility(View.GONE);
			findViewById(R.id.btn_span).setVisibility(View.GONE);
			setTitle(R.string.report_title_aging);
		}
		showBackButton(true);
		progressBarReport = parentView.findViewById(R.id.progress_bar_report);
		reportContent = parentView.findViewById(R.id.report_content);

		findViewById(R.id.btn_span).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(SalesChartActivity.this, DatePickerActivity.class), REQ_PICK_DATE_RANGE);
			}
		});
		// set date span button text
		initDates();

		spinnerReportGroup = findViewById(R.id.spinner_group);
		// restore saved report group
		spinnerReportGroup.setSelection(SharedPreferenceUtil.getInt("report_saved_group_by", 0));

		groupArray = getResources().getStringArray(R.array.list_title_report_groups);
		fetchReport();
	}

	@Override
	public void onStart() {
		super.onStart();
		spinnerReportGroup.setOnItemSelectedListener(groupChangeListner);
	}

	/**
	 * The button is hidden both by its own tap and by onPreExecute, so it shows only after a
	 * failed fetch.
	 */
	private void showRetryView() {
		View retry = findViewById(R.id.button_retry);
		retry.setVisibility(View.VISIBLE);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.button_retry).setVisibility(View.GONE);
				fetchReport();
			}
		});
	}

	/**
	 * Builds the bar chart dataset from the report's "series" titles and "y_value" arrays.
	 * 
	 * @param obj : report response
	 * @return an XYMultipleSeriesDataset
	 */
	private XYMultipleSeriesDataset buildBarDataset(JSONObject obj) {
		// Builds one series per title in "series", taking its values from the array at the same
		// index in "y_value"; toXYSeries places values at x = 1, 2, …, matching the labels from
		// applyChartSettings. Example: series ["A","B"] and y_value [[10,20],[3,4]] give points
		// (1,10),(2,20) and (1,3),(2,4). A missing or empty "y_value" gives an empty dataset.
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		JSONArray jArrSeries = obj.optJSONArray("series");
		JSONArray jArrXSeriesValue = obj.optJSONArray("y_value");

		if (jArrXSeriesValue != null && jArrXSeriesValue.length() > 0) {

			for (int i = 0; i < jArrSeries.length(); i++) {
				CategorySeries currentSeries = new CategorySeries(jArrSeries.optString(i));

				JSONArray jArrValueSeries = jArrXSeriesValue.optJSONArray(i);

				for (int k = 0; k < jArrValueSeries.length(); k++) {
					currentSeries.add(jArrValueSeries.optDouble(k));
				}
				dataset.addSeries(currentSeries.toXYSeries());
			}
		}
		return dataset;
	}

	/**
	 * Builds an XY multiple series renderer.
	 * 
	 * @param seriesCount : no of series
	 * @return the XY multiple series renderer
	 */
	public XYMultipleSeriesRenderer buildBarRenderer(int seriesCount) {
		// The first, blue series renderer is always added; the green one is added only when
		// seriesCount is exactly 2.
		Resources reportResource = getResources();

		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setAxisTitleTextSize(reportResource.getDimensionPixelSize(R.dimen.chart2_axis_headings_text_size));
		renderer.setChartTitleTextSize(reportResource.getDimensionPixelSize(R.dimen.chart2_main_headings_text_size));
		renderer.setLabelsTextSize(reportResource.getDimensionPixelSize(R.dimen.chart2_label_text_size));
		renderer.setLegendTextSize(reportResource.getDimensionPixelSize(R.dimen.chart2_label_text_size));
		renderer.setAxesColor(Color.RED);
		renderer.setLabelsColor(reportResource.getColor(R.color.chart2_blue));
		renderer.setMargins(new int[] { reportResource.getDimensionPixelSize(R.dimen.chart2_marginTop),
				reportResource.getDimensionPixelSize(R.dimen.chart2_marginRight),
				reportResource.getDimensionPixelSize(R.dimen.chart2_marginBottom),
				reportResource.getDimensionPixelSize(R.dimen.chart2_marginLeft) });
		renderer.setShowAxes(false);
		renderer.setShowLegend(false);
		renderer.setPanEnabled(true, false);

		// Cleared so that only the labels applyChartSettings adds afterwards are shown.
		renderer.clearXTextLabels();
		renderer.clearYTextLabels();

		renderer.setShowGrid(true);
		renderer.setGridColor(getResources().getColor(R.color.dashBoardValue));
		renderer.setInScroll(true);

		renderer.setYLabelsAngle(-45);
		renderer.setXLabelsAngle(-45);

		renderer.setXLabelsPadding(25);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		// Cloned so that dropping the fraction digits leaves the shared NumberUtil.currencyFormat
		// untouched; axis labels show whole amounts while bar values use currencyFormat3Decimal.
		NumberFormat cf = (NumberFormat) NumberUtil.currencyFormat.clone();
		cf.setMaximumFractionDigits(0);
		cf.setMinimumFractionDigits(0);
		renderer.setLabelFormat(cf);
		renderer.setBarSpacing(0.5d);

		SimpleSeriesRenderer r = new SimpleSeriesRenderer();
		r.setColor(reportResource.getColor(R.color.chart2_blue));
		r.setChartValuesFormat(NumberUtil.currencyFormat3Decimal);
		r.setDisplayChartValuesDistance(30);
		r.setChartValuesTextSize(reportResource.getDimensionPixelSize(R.dimen.chart2_value_text_size));

		renderer.addSeriesRenderer(r);
		if (seriesCount == 2) {
			r = new SimpleSeriesRenderer();
			r.setColor(reportResource.getColor(R.color.chart2_green));
			r.setChartValuesFormat(NumberUtil.currencyFormat3Decimal);
			r.setDisplayChartValuesDistance(10);
			r.setChartValuesTextAlign(Paint.Align.CENTER);
			r.setChartValuesTextSize(reportResource.getDimensionPixelSize(R.dimen.chart2_value_text_size));
			renderer.addSeriesRenderer(r);
		}

		// Needed for getCurrentSeriesAndPoint in the tap handler to report a selection.
		renderer.setClickEnabled(true);
		return renderer;
	}

	/**
	 * Applies the axis ranges, x labels and colors of the report to the renderer.
	 * 
	 * @param renderer : chart renderer
	 * @param obj : report response
	 */
	private void applyChartSettings(XYMultipleSeriesRenderer renderer, JSONObject obj) {

		// Columns sit at x = 1, 2, …, so 0.5 to 10.5 shows ten columns with half a unit of margin
		// each side; horizontal panning reaches any further ones.
		renderer.setXAxisMin(0.5);
		renderer.setXAxisMax(10.5);
		renderer.setYAxisMin(obj.optDouble("min"));
		renderer.setYAxisMax(obj.optDouble("max"));

		JSONArray jArrXLable = obj.optJSONArray("x_lable");

		// Label i goes to x = i + 1, the same position toXYSeries gives value i, and loses its
		// last character, so "Jan*" shows as "Jan"; an empty label throws, which onPostExecute
		// treats as a failed fetch.
		int k = 0;
		for (int i = 0; i < jArrXLable.length(); i++) {
			k = i + 1;
			String last_x_lable = jArrXLable.optString(i);
			renderer.addXTextLabel(k, last_x_lable.substring(0, last_x_lable.length() - 1));
		}
		int chart2_textNumbers = getResources().getColor(R.color.chart2_textNumbers);
		renderer.setXLabelsColor(chart2_textNumbers);
		renderer.setYLabelsColor(0, chart2_textNumbers);
		renderer.setMarginsColor(Color.WHITE);
		renderer.setAntialiasing(true);
		renderer.setZoomButtonsVisible(false);
		renderer.setApplyBackgroundColor(true);

		// Zero numeric x labels, so only the text labels added above appear.
		renderer.setXLabels(0);
	}

	private void updateDateButton() {
		Button reportDate = findViewById(R.id.btn_span);
		reportDate.setText(DateUtils.reportDateFormat.format(startDate) + " - " + DateUtils.reportDateFormat.format(endDate));
	}

	private void initDates() {
		endDate = Calendar.getInstance().getTime();
		// The saved span index, 2 by default, picks the start date; the end date is always the
		// current time.
		int defIndex = SharedPreferenceUtil.getInt("report_saved_date_span", 2);
		startDate = DatePickerActivity.getStartDateByFixedSpan(defIndex);
		updateDateButton();
	}

	public void fetchReport() {
		// A task cancelled with cancel(true) never runs onPostExecute, so a slower older request
		// cannot replace a newer chart.
		if (fetchReport != null) {
			fetchReport.cancel(true);
		}
		fetchReport = new FetchReportData().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQ_PICK_DATE_RANGE) {
			if (resultCode == Activity.RESULT_OK) {
				// Either date falls back to the current time if the picker left that extra out.
				startDate = new Date(data.getLongExtra("arg_start_date", System.currentTimeMillis()));
				endDate = new Date(data.getLongExtra("arg_end_date", System.currentTimeMillis()));
				updateDateButton();
				fetchReport();
			}
		}
	}

	private class FetchReportData extends AsyncTask<Void, Void, String> {
		/**
		 * Captured in onPreExecute on the UI thread, so doInBackground never reads the spinner.
		 */
		String groupBy = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBarReport.setVisibility(View.VISIBLE);
			int groupIndex = spinnerReportGroup.getSelectedItemPosition();
			groupBy = groupArray[groupIndex];
			findViewById(R.id.button_retry).setVisibility(View.GONE);
			// Removes the previous chart before the new result arrives.
			reportContent.removeAllViews();
		}

		@Override
		protected String doInBackground(Void... params) {
			HttpBlockingPostRequest req = new HttpBlockingPostRequest();

			JSONObject obj = new JSONObject();
			try {
				// Company, category, item and job are always sent as "0"; only customer, profit
				// flag, group and type vary.
				obj.put("comp_id", "0").put("cust_id", customerId).put("cat_id", "0")
						.put("item_id", "0").put("job_id", "0").put("profit", CommonsDAO.toString(SystemPreference.showProfit))
						.put("group", groupBy).put("type", chartType);
				if (chartType.equals(CHART_TYPE_SALES)) {
					obj.put("f_date", DateUtils.apiDateFormat.format(startDate))
							.put("t_date", DateUtils.apiDateFormat.format(endDate));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Wrapped by getNewSIRequest under "cb"; a null result from doPost is handled in
			// onPostExecute like a parse failure.
			return req.doPost(StreetInvoiceAPI.getNewSIRequest("cb", obj).toString());
		}

		@Override
		protected void onPostExecute(String result) {
			progressBarReport.setVisibility(View.GONE);
			// Any exception while parsing or building the chart, such as a missing "series" or
			// "x_lable" array, lands in the catch and shows the message and retry button.
			if (result != null) {
				try {
					final JSONObject obj = new JSONObject(result);

					JSONArray jArrSeries = obj.optJSONArray("series");

					// The number of series decides whether the second, green renderer exists.
					XYMultipleSeriesRenderer renderer = buildBarRenderer(jArrSeries.length());

					applyChartSettings(renderer, obj);

					// STACKED draws a second series on top of the first in the same column.
					final GraphicalView graph = ChartFactory.getBarChartView(SalesChartActivity.this, buildBarDataset(obj), renderer,
							BarChart.Type.STACKED);
					graph.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							SeriesSelection seriesSelection = graph.getCurrentSeriesAndPoint();
							if (seriesSelection != null) {

								JSONArray seriesArr = obj.optJSONArray("series");
								JSONArray xLableArr = obj.optJSONArray("x_lable");
								JSONArray yValueArr = obj.optJSONArray("y_value");
								// The x value is the 1-based column, so tapping the third column
								// gives x = 3 and pos = 2 in the label and value arrays.
								int what = (int) seriesSelection.getXValue();
								int pos = what - 1;
								String xLabel = xLableArr.optString(pos);

								View toastView = LayoutInflater.from(SalesChartActivity.this).inflate(R.layout.toast_chart_popup, null);
								((TextView) toastView.findViewById(R.id.chart_popup_xTitle)).setText(obj.optString("x_title")
										.toUpperCase());
								((TextView) toastView.findViewById(R.id.chart_popup_xLable)).setText(xLabel.substring(0, xLabel.length() - 1)
										.trim());

								((TextView) toastView.findViewById(R.id.chart_popup_title_value1)).setText(seriesArr.optString(0)
										.toUpperCase() + ":");
								((TextView) toastView.findViewById(R.id.chart_popup_title_value1)).setTextColor(getResources().getColor(
										R.color.chart2_blue));
								((TextView) toastView.findViewById(R.id.chart_popup_value1)).setText(NumberUtil.currencyFormat3Decimal
										.format(yValueArr.optJSONArray(0).optDouble(pos)));
								// The second value row is shown only when the response has exactly
								// two series.
								if (seriesArr.length() == 2) {
									toastView.findViewById(R.id.chart_popup_layout).setVisibility(View.VISIBLE);

									((TextView) toastView.findViewById(R.id.chart_popup_title_value2)).setText(seriesArr.optString(1)
											.toUpperCase() + ":");
									((TextView) toastView.findViewById(R.id.chart_popup_title_value2)).setTextColor(getResources().getColor(
											R.color.chart2_green));
									((TextView) toastView.findViewById(R.id.chart_popup_value2)).setText(NumberUtil.currencyFormat3Decimal
											.format(yValueArr.optJSONArray(1).optDouble(pos)));
								}

								Toast toast = new Toast(SalesChartActivity.this);
								toast.setDuration(Toast.LENGTH_SHORT);
								toast.setView(toastView);
								toast.show();

							}
						}
					});
					reportContent.addView(graph);

				} catch (Exception e) {
					e.printStackTrace();
					showMessage(getString(R.string.no_data_round_msg));
					showRetryView();
				}
			} else {
				// A null response, like a response that fails to parse, shows the message and the
				// retry button.
				showMessage(getString(R.string.no_data_round_msg));
				showRetryView();
			}
			// Cleared so a later fetchReport or onDestroy does not cancel a task that has already
			// finished.
			fetchReport = null;
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops onPostExecute from touching the views after the activity is gone.
		if (fetchReport != null) {
			fetchReport.cancel(true);
		}
	}

	@Override
	public boolean onBackButtonClick() {
		return true;
	}

}
