package app.strings

import android.os.Build
import android.view.View
import android.view.WindowInsetsController
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import app.beacon.ext.isLightColor
import com.melvinia.beacon.ui.R

/**
 * Edge-to-edge handling for API 29 +
 *
 * - Extend this Activity class (it can also be used by Fragment's host Activity)
 * - If the layout contains a view with id `hs_beacon_status_bar_background`, its height is set from
 *   `WindowInsets.Type.statusBars` and it is made visible. [applyStatusBarColor] paints it with
 *   `BeaconColors.primaryColor` and sets the statusbar icon colors.
 * - The content root always gets the system bar insets as left, right and bottom padding
 *   (the IME inset is used at the bottom while it is shown).
 */
abstract class EdgeToEdgeActivity : AppCompatActivity() {
    protected abstract val beaconColors: BeaconColors

    /**
     * Paints both the status bar background view, when the layout has one, and the window status
     * bar with the same primary color, then picks the icon appearance from that color.
     */
    protected fun applyStatusBarColor() {
        getStatusBarBackground()?.setBackgroundColor(beaconColors.primaryColor)
        window.statusBarColor = beaconColors.primaryColor
        // The flag is passed through as the value for APPEARANCE_LIGHT_STATUS_BARS or
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.
        val isUseLightButtons = beaconColors.primaryColor.isLightColor()
        setLightStatusBarIcons(this@EdgeToEdgeActivity, isUseLightButtons)
    }

    /**
     * Both setContentView overloads install the insets handling right after the layout is set, so
     * android.R.id.content and the status bar view can be found.
     */
    override fun setContentView(layoutResId: Int) {
        super.setContentView(layoutResId)
        setupEdgeToEdge()
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        setupEdgeToEdge()
    }

    private fun setupEdgeToEdge() {
        // Below API 29 nothing is changed and the window keeps fitting system windows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Drawing behind the system bars is what makes the insets listener below necessary;
            // without it content would sit under the bars.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            getContentRoot()?.let { contentRoot ->
                ViewCompat.setOnApplyWindowInsetsListener(
                    contentRoot,
                ) { v, insets ->
                    handleWindowInsets(v, insets)
                }
            }
        }
    }

    private fun handleWindowInsets(
        view: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        updateStatusBarHeight(insets)
        applyContentPadding(view, insets)
        // The insets are returned unconsumed so child views still receive them.
        return insets
    }

    private fun updateStatusBarHeight(insets: WindowInsetsCompat) {
        // Layouts without the status bar background view skip this step; content padding is still
        // applied.
        val statusBarBackground = getStatusBarBackground() ?: return
        val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top

        // The height is changed on the existing layout params without requestLayout; visibility
        // changing to true is what triggers the relayout.
        statusBarBackground.layoutParams.height = statusBarHeight
        statusBarBackground.isVisible = true
    }

    private fun applyContentPadding(
        contentRoot: View,
        insets: WindowInsetsCompat,
    ) {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val paddingBottom = getBottomInset(insets)

        // Top padding is forced to 0 because the status bar area is filled by the background view
        // instead, not by padding the content.
        contentRoot.updatePadding(
            left = systemBars.left,
            top = 0,
            right = systemBars.right,
            bottom = paddingBottom,
        )
    }

    private fun getContentRoot(): View? = findViewById(android.R.id.content)

    private fun getStatusBarBackground(): View? = findViewById(R.id.hs_beacon_status_bar_background)

    private fun setLightStatusBarIcons(
        activity: AppCompatActivity,
        isUseLightButtons: Boolean,
    ) {
        // API 30+ uses WindowInsetsController; the mask limits the change to the status bar light
        // flag, leaving other appearance bits alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val appearance =
                if (isUseLightButtons) {
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                } else {
                    0
                }
            activity.window.insetsController?.setSystemBarsAppearance(
                appearance,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            )
        } else {
            // Older versions toggle only the light status bar bit, keeping the other
            // systemUiVisibility flags.
            val decorView = activity.window.decorView
            decorView.systemUiVisibility =
                if (isUseLightButtons) {
                    decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
        }
    }

    // The IME inset takes precedence over the navigation bar while the keyboard is shown
    private fun getBottomInset(insets: WindowInsetsCompat): Int {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        return if (ime.bottom > 0) {
            ime.bottom
        } else {
            systemBars.bottom
        }
    }
}
