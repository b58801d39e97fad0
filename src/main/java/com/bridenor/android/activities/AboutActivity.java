/*
 * Fills an about screen with tappable terms and privacy links, the app version and the display
 * size in pixels, and adds a help action to the action bar. The layout is set in onCreate before
 * any view lookups. The menu item created in onCreateOptionsMenu is matched by its item id in
 * onOptionsItemSelected.
 */
package com.bridenor.android.activities;

import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.bridenor.android.R;
import com.bridenor.android.util.CommonUtils;

public class AboutActivity extends BridenorBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = setActivityLayout(R.layout.view_about);
        setTitle(getString(R.string.about_activity_title));
        showBackButton(true);

        final TextView txtTerms = contentView.findViewById(R.id.txt_terms);
        // Without LinkMovementMethod the anchors built below would show as styled text but would
        // not respond to taps.
        txtTerms.setMovementMethod(LinkMovementMethod.getInstance());
        String sMakTec = "<a href=\'http://www.vendor.example/terms.html\'>" + getString(R.string.about_activity_lbl_agreement) + "</a><font color=\'black\' size=\'6\'> & </font><a href=\'http://www.vendor.example/privacy.html\'>" + getString(R.string.about_activity_lbl_policy) + "</a>";
        txtTerms.setText(Html.fromHtml(sMakTec));
        TextView lblVersion = contentView.findViewById(R.id.lbl_version);
        lblVersion.setText(getString(R.string.about_app_version_title) + " " + CommonUtils.getCurrentVersion(this));

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills the point in pixels, with x as width and y as height, so a portrait screen
        // shows for example 1080x1920.
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        ((TextView) findViewById(R.id.lbl_screen_size)).setText(width+"x"+height);
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group, item id and order are all 0, and item id 0 is what onOptionsItemSelected checks
        // for.
        MenuItem help = menu.add(0, 0, 0, getString(R.string.about_help_title));
        help.setIcon(R.drawable.ic_help_24dp);
        MenuItemCompat.setShowAsAction(help, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            startActivity(WebviewActivity.getHelpIntent(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
