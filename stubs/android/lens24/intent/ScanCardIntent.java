// Stand-in for the lens24 card scanner's lens24.intent.ScanCardIntent (not served): the intent that opens
// the scanner, here ScanCardActivity, which has no camera and asks for manual input.
package lens24.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ScanCardIntent {

    /** Result code of a scan that ended with the "manual input" button. */
    public static final int RESULT_CODE_MANUAL_INPUT = Activity.RESULT_FIRST_USER + 1;
    /** Extra of a RESULT_OK result: the scanned Card. */
    public static final String RESULT_CARD = "lens24.intent.RESULT_CARD";

    public static class Builder {

        private final Intent intent;

        public Builder(Context context) {
            intent = new Intent(context, ScanCardActivity.class);
        }

        public Builder setScanCardHolder(boolean scan) {
            intent.putExtra("scan_card_holder", scan);
            return this;
        }

        public Builder setScanExpirationDate(boolean scan) {
            intent.putExtra("scan_expiration_date", scan);
            return this;
        }

        public Builder setVibrationEnabled(boolean enabled) {
            intent.putExtra("vibration_enabled", enabled);
            return this;
        }

        public Builder setHint(String hint) {
            intent.putExtra("hint", hint);
            return this;
        }

        public Builder setToolbarTitle(String title) {
            intent.putExtra("toolbar_title", title);
            return this;
        }

        public Builder setSaveCard(boolean save) {
            intent.putExtra("save_card", save);
            return this;
        }

        public Builder setManualInputButtonText(String text) {
            intent.putExtra("manual_input_button_text", text);
            return this;
        }

        public Builder setMainColor(int color) {
            intent.putExtra("main_color", color);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
