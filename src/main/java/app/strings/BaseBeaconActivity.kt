/*
 * Base activity for Beacon screens that starts the Koin container, lazily injects colors, strings
 * and a back-navigation policy, and observes the eventBus view model, forwarding non-null states
 * to onState and events to onEvent. Subclasses supply initView, which setupToolbar calls after
 * installing the toolbar as action bar and applying colors. Closing is chained through a shared
 * result code: closeWithResult finishes with it, and onActivityResult finishes this activity too
 * when a child returned it, so the stack unwinds.
 */
package app.strings

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils
import app.beacon.ext.tintDrawable
import app.beacon.ext.tintMenuIcons
import app.beacon.navigation.BackNavigationPolicy
import app.common.ReducerListener
import app.common.StubViewModel
import app.common.ViewModelBase
import app.koin.KoinAware
import app.koin.KoinHolder
import com.melvinia.beacon.ui.R
import com.melvinia.common.lifecycle.EventObserver
import org.koin.android.ext.android.inject

abstract class BaseBeaconActivity : EdgeToEdgeActivity(), ReducerListener, KoinAware {

	/**
	 * Looked up on first access and null when the layout has no R.id.toolbar view, so all toolbar
	 * use here is null-safe.
	 */
	private val toolbarLazy = lazy { findViewById<Toolbar>(R.id.toolbar) }
	private val themeLazy = inject<BeaconColors>(mode = LazyThreadSafetyMode.SYNCHRONIZED)
	private val stringResolverLazy = inject<LocalizedStrings>(mode = LazyThreadSafetyMode.SYNCHRONIZED)
	private val backNavigationPolicyLazy = inject<BackNavigationPolicy>(mode = LazyThreadSafetyMode.SYNCHRONIZED)

	/**
	 * Defaults to a stub; a subclass override must be available by onCreate, where observeEvents
	 * subscribes to it.
	 */
	open val eventBus: ViewModelBase = StubViewModel()

	abstract fun initView()

	private fun observeEvents() {
		eventBus.stateLiveData.observe(this) { viewState ->
			if (viewState != null) {
				onState(viewState)
			}
		}
		eventBus.eventLiveData.observe(this, EventObserver { event -> onEvent(event) })
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		// Started before super.onCreate so the container exists before creation work touches the
		// injected lazies.
		KoinHolder.start(this)
		super.onCreate(savedInstanceState)
		observeEvents()
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// Menu icons are tinted to match the toolbar text color.
		menu.tintMenuIcons(beaconColors.textColor)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			android.R.id.home -> navigateUp()
			// The policy's result is returned as whether the item was handled.
			R.id.menu_close -> backNavigationPolicy.closeActivity(this)
			else -> super.onOptionsItemSelected(item)
		}
	}

	protected val toolbar: Toolbar?
		get() = toolbarLazy.value

	override val beaconColors: BeaconColors
		get() = themeLazy.value
	protected val backNavigationPolicy: BackNavigationPolicy
		get() = backNavigationPolicyLazy.value
	protected val stringResolver: LocalizedStrings
		get() = stringResolverLazy.value

	open fun applyColors() {
		applyStatusBarColor()
		toolbar?.setTitleTextColor(beaconColors.textColor)
		toolbar?.setBackgroundColor(beaconColors.primaryColor)
	}

	fun setupHomeUp() {
		toolbar?.let { toolbar ->
			setSupportActionBar(toolbar)
			applyNavigationIcon()
			supportActionBar?.setDisplayHomeAsUpEnabled(true)
		}
	}

	fun refreshToolbar() {
		setupToolbar()
	}

	fun resetToolbar() {
		// Unlike refreshToolbar, this also restores the back icon and the home-up button.
		setupToolbar()
		applyNavigationIcon()
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
	}

	fun closeWithResult() {
		setResult(RESULT_CODE_CLOSE)

		finish()
	}

	private fun applyNavigationIcon() {
		// The tinted icon goes to both the toolbar and the action bar's home-up indicator, so
		// either one shows the themed arrow.
		AppCompatResources.getDrawable(this, R.drawable.hs_beacon_ic_back)?.let { icon ->
			// Tint the icon with the toolbar text color.
			icon.tintDrawable(beaconColors.textColor)

			toolbar?.navigationIcon = icon
			supportActionBar?.setHomeAsUpIndicator(icon)
		}
	}

	private fun setupToolbar() {
		toolbar?.let(::setSupportActionBar)

		applyColors()
		// initView runs last, after the action bar is installed and colors are applied.
		initView()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// Propagates a close from a child, so any activity started from here that finished with
		// this code makes this one finish with it too.
		if (resultCode == RESULT_CODE_CLOSE) {
			setResult(RESULT_CODE_CLOSE)

			finish()
		}
	}

	open fun navigateUp(): Boolean {
		val upIntent = NavUtils.getParentActivityIntent(this)
		if (upIntent == null) {
			// Subclasses without a declared parent activity must override navigateUp, or pressing
			// home throws here.
			throw IllegalStateException("No Parent Activity Intent defined for this activity ${this.javaClass}")
		} else {
			// CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward instead of
			// creating a new one, and this activity then finishes.
			upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
			startActivity(upIntent)
			finish()
		}
		return true
	}

	fun hideHomeUp() {
		supportActionBar?.apply {
			setDisplayHomeAsUpEnabled(false)
			setHomeButtonEnabled(false)
		}
	}

	fun finishWithoutAnimation() {
		// Zero enter and exit animations suppress the transition for this finish.
		overridePendingTransition(0, 0)
		finish()
	}

	companion object {
		private const val RESULT_CODE_CLOSE = 2001
	}
}
