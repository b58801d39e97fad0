// Stand-in for the lens24 card scanner screen (not served): there is no camera scanner here, so it ends at
// once with the "manual input" result and the card is typed into the form.
package lens24.intent;

import android.app.Activity;
import android.os.Bundle;

public class ScanCardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(ScanCardIntent.RESULT_CODE_MANUAL_INPUT);
        finish();
    }
}
