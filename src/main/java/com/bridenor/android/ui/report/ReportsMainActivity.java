/*
 * Shows the reports menu as a list of six entries with icons and opens the matching report or
 * chart screen on tap. Each entry checks a feature flag first and shows the upgrade screen instead
 * when the flag is off. Extras this activity was started with are forwarded to the opened screen.
 * The two dashboard entries share SalesChartActivity and are told apart by arg_chart.
 */
package com.bridenor.android.ui.report;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenor.android.R;
import com.bridenor.android.activities.BridenorBaseActivity;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.SystemPreference;

public class ReportsMainActivity extends BridenorBaseActivity implements AdapterView.OnItemClickListener {


    /**
     * Positions in the menu list. They must match the order of menuItems and icon in onCreate,
     * since onItemClick switches on the tapped index.
     */
    private static final int MENU_SALES_DASHBOARD = 0;
    private static final int MENU_SALES_REPORT = 1;
    private static final int MENU_RECEIVABLE_DASHBOARD = 2;
    private static final int MENU_RECEIVABLE_REPORT = 3;
    private static final int MENU_SALES_TAX_REPORT = 4;
    private static final int MENU_PAYMENTS_REPORT = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBackButton(true);
        setTitle(R.string.lbl_reports);

        // setActivityLayout returns the inflated view, and the list is looked up in it.
        View layout = setActivityLayout(R.layout.activity_reports_main);
        ListView listMenu = layout.findViewById(R.id.list_menu);
        String[] menuItems = new String[]{
                getString(R.string.title_sales_dashoard),
                getString(R.string.title_sales_report),
                getString(R.string.title_receivables_dashboard),
                getString(R.string.title_receivables_report),
                getString(R.string.title_sales_tax_report),
                getString(R.string.title_payments_report)
        };
        // Runs parallel to menuItems: getView reads icon[position], so both arrays need the same
        // length and order.
        final int[] icon = new int[]{
                R.drawable.ic_chart,
                R.drawable.ic_file_list,
                R.drawable.ic_chart_outline,
                R.drawable.ic_balance_list,
                R.drawable.ic_bookmark,
                R.drawable.ic_payment_sign
        };
        // getView reuses the default text row and adds padding plus a left icon; passing 0 for the
        // other sides leaves them without drawables.
        ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menuItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                int padding = getResources().getDimensionPixelOffset(R.dimen.padding_medium);
                textView.setPadding(padding, padding, padding, padding);
                textView.setCompoundDrawablesWithIntrinsicBounds(icon[position], 0, 0, 0);
                textView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.padding_small));
                return textView;
            }
        };
        listMenu.setAdapter(menuAdapter);
        listMenu.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        // The extras this screen was started with, possibly null, are copied into every intent
        // launched below.
        Bundle args = this.getIntent().getExtras();
        Intent intent;
        switch (index) {
            case MENU_SALES_DASHBOARD:
                // Dashboard entries need enableCharts, while report entries need enableReports.
                if (!SystemPreference.enableCharts) {
                    CommonsDAO.showUpgradeScreen(this, R.string.msg_sales_charts_feature);
                    return;
                }
                intent = new Intent(this, SalesChartActivity.class);
                if (args != null) {
                    intent.putExtras(args);
                }
                // arg_chart selects the chart shown: "sales" here and "aging" for the receivables
                // dashboard.
                intent.putExtra("arg_chart", "sales");
                startActivity(intent);
                break;
            case MENU_SALES_REPORT:
                if (!SystemPreference.enableReports) {
                    CommonsDAO.showUpgradeScreen(this, R.string.msg_sales_report_feature);
                    return;
                }
                intent = new Intent(this, SalesReportActivity.class);
                if (args != null) {
                    intent.putExtras(args);
                }
                startActivity(intent);
                break;
            case MENU_RECEIVABLE_DASHBOARD:
                if (!SystemPreference.enableCharts) {
                    CommonsDAO.showUpgradeScreen(this, R.string.msg_sales_charts_feature);
                    return;
                }
                intent = new Intent(this, SalesChartActivity.class);
                if (args != null) {
                    intent.putExtras(args);
                }
                intent.putExtra("arg_chart", "aging");
                startActivity(intent);
                break;
            case MENU_RECEIVABLE_REPORT:
                if (!SystemPreference.enableReports) {
                    CommonsDAO.showUpgradeScreen(this, R.string.msg_sales_report_feature);
                    return;
                }
                intent = new Intent(ReportsMainActivity.this, AgingReportActivity.class);
                if (args != null) {
                    intent.putExtras(args);
                }
                startActivity(intent);
                break;
            case MENU_SALES_TAX_REPORT:
                if (!SystemPreference.enableReports) {
                    CommonsDAO.showUpgradeScreen(this, R.string.msg_sales_report_feature);
                    return;
                }
                intent = new Intent(ReportsMainActivity.this, SalesTaxReportActivity.class);
                if (args != null) {
                    intent.putExtras(args);
                }
                startActivity(intent);
                break;
            case MENU_PAYMENTS_REPORT:
                if (!SystemPreference.enableReports) {
                    CommonsDAO.showUpgradeScreen(this, R.string.msg_sales_report_feature);
                    return;
                }
                intent = new Intent(ReportsMainActivity.this, PaymentsReportActivity.class);
                if (args != null) {
                    intent.putExtras(args);
                }
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }
}
