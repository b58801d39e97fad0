/*
 * Callback interface that is told whether the torch is now enabled.
 */
package lens24.ndk;

public interface TorchStatusListener {
    void onTorchStatusChanged(boolean enabled);
}
