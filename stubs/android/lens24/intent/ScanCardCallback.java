// Stand-in for the lens24 card scanner's lens24.intent.ScanCardCallback (not served): turns the scanner's
// activity result into the matching callback.
package lens24.intent;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public class ScanCardCallback implements ActivityResultCallback<ActivityResult> {

    public interface OnSuccess {
        void onSuccess(Card card, Bitmap cardImage);
    }

    private final Builder builder;

    private ScanCardCallback(Builder builder) {
        this.builder = builder;
    }

    /**
     * RESULT_OK with a card: success; RESULT_CANCELED: back pressed; RESULT_CODE_MANUAL_INPUT:
     * manual input; anything else: error.
     */
    @Override
    public void onActivityResult(ActivityResult result) {
        Card card = result.getData() == null ? null
                : (Card) result.getData().getSerializableExtra(ScanCardIntent.RESULT_CARD);
        if (result.getResultCode() == Activity.RESULT_OK && card != null) {
            if (builder.onSuccess != null) {
                builder.onSuccess.onSuccess(card, null);
            }
        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            run(builder.onBackPressed);
        } else if (result.getResultCode() == ScanCardIntent.RESULT_CODE_MANUAL_INPUT) {
            run(builder.onManualInput);
        } else {
            run(builder.onError);
        }
    }

    private static void run(Runnable listener) {
        if (listener != null) {
            listener.run();
        }
    }

    public static class Builder {

        private OnSuccess onSuccess;
        private Runnable onBackPressed, onManualInput, onError;

        public Builder setOnSuccess(OnSuccess onSuccess) {
            this.onSuccess = onSuccess;
            return this;
        }

        public Builder setOnBackPressed(Runnable onBackPressed) {
            this.onBackPressed = onBackPressed;
            return this;
        }

        public Builder setOnManualInput(Runnable onManualInput) {
            this.onManualInput = onManualInput;
            return this;
        }

        public Builder setOnError(Runnable onError) {
            this.onError = onError;
            return this;
        }

        public ScanCardCallback build() {
            return new ScanCardCallback(this);
        }
    }
}
