/*
 * Callback interface that receives a finished recognition result and, separately, a card bitmap.
 */
package lens24.ndk;

import android.graphics.Bitmap;

public interface RecognitionStatusListener {
    void onRecognitionComplete(RecognitionResult result);
    void onCardImageReceived(Bitmap cardBitmap);
}
