package com.bridenor.android.activities;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.CompanyDAO;

import java.util.HashMap;
import java.util.List;

/**
 * Lists the account's companies from the Company table (filled by "sd"), active ones first, with the
 * number of active companies as the subtitle.
 */
public class CompanyListActivity extends BridenorBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityLayout(R.layout.activity_company_list);
        setTitle(R.string.company);
        showBackButton(true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(getString(R.string.company_active_count, CompanyDAO.getCount()));
        }
        List<HashMap<String, String>> companies = CommonsDAO.getSpinnerValues("Company", "COMP_Name", "COMP_ID",
                null, "COMP_Active DESC, COMP_Name", null);
        ListView list = findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(new SimpleAdapter(this, companies, android.R.layout.simple_list_item_1,
                new String[]{"label"}, new int[]{android.R.id.text1}));
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }
}
