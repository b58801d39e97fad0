/*
 * Shows up to three agent avatars in a row, each overlapping the one before it, with an optional
 * line of names beneath. renderAgents reads the current Config to choose the avatar size and
 * overlap. setConfig must therefore be called before renderAgents for the change to show, and each
 * render rebuilds the avatar row from scratch.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DimenRes
import com.melvinia.beacon.ui.R
import model.AgentsUi

/**
 * The agents of a Beacon or a conversation as a row of overlapping avatars, with their names
 * below when asked.
 */
class AgentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * How the avatars are laid out: sized for a header, or at a given size and overlap.
     */
    sealed interface Config {
        /**
         * An enum so the header mode is a single value that can still be matched as a Config.
         */
        enum class AdaptiveMode : Config { HEADER }

        data class SimpleMode(@DimenRes val avatarSize: Int, val overlap: Float) : Config
    }

    /**
     * Until setConfig is called, avatars use the header size with a quarter overlap.
     */
    private var config: Config = Config.AdaptiveMode.HEADER
    private val avatars = LinearLayout(context)
    private val title = TextView(context)

    init {
        orientation = VERTICAL
        addView(avatars)
        addView(title)
    }

    fun setConfig(config: Config) {
        this.config = config
    }

    /**
     * Example: at a size of 40px with overlap 0.25, every avatar after the first gets marginStart
     * -10, which slides it under its neighbour.
     */
    fun renderAgents(participants: AgentsUi, showTitle: Boolean = false) {
        val size = when (val mode = config) {
            is Config.SimpleMode -> resources.getDimensionPixelSize(mode.avatarSize)
            else -> resources.getDimensionPixelSize(R.dimen.hs_beacon_header_avatar_size)
        }
        val overlap = (config as? Config.SimpleMode)?.overlap ?: HEADER_OVERLAP
        // Clearing first keeps repeated renders from stacking avatars.
        avatars.removeAllViews()
        // Only the first three agents get avatars, while the title below lists every name.
        participants.items.take(MAX_AVATARS).forEachIndexed { index, agent ->
            val avatar = AvatarView(context)
            avatar.renderAvatarOrInitials(agent.initials, agent.image)
            avatars.addView(avatar, LayoutParams(size, size).apply {
                if (index > 0) marginStart = -(size * overlap).toInt()
            })
        }
        title.text = participants.items.joinToString(", ") { it.name }
        // Hidden unless asked for and there is at least one agent.
        title.visibility = if (showTitle && participants.items.isNotEmpty()) VISIBLE else GONE
    }

    companion object {
        private const val MAX_AVATARS = 3
        private const val HEADER_OVERLAP = 0.25f
    }
}
