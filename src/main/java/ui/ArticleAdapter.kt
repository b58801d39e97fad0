/*
 * Adapter for a list of help articles followed by a footer button. BaseItemAdapter receives a
 * click callback that casts each item to ArticleUI. Item holders render either document or link
 * articles, while the footer holder shows localized text and calls footerClick. Layout resource
 * ids double as view types, so item and footer rows get distinct holders.
 */
package ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.beacon.ext.makeVisible
import app.beacon.ext.setDebouncedClickListener
import app.beacon.ext.setGone
import app.koin.KoinAware
import app.strings.LocalizedStrings
import app.ui.binding.ArticleItemBinding
import app.ui.binding.FooterBinding
import com.melvinia.beacon.internal.domain.model.ArticleDocUI
import com.melvinia.beacon.internal.domain.model.ArticleLinkUI
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.extensions.bindPreviewText
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject
import ui.list.BaseItemAdapter

internal class ArticleAdapter(
    itemClick: (ArticleUI) -> Unit,
    private val footerClick: () -> Unit
) : BaseItemAdapter({ itemClick(it as ArticleUI) }) {

    override val itemType: Int
        get() = R.layout.hs_beacon_item_article

    override val footerType: Int
        get() = R.layout.hs_beacon_item_article_cant_find

    override fun createItemViewHolder(parent: ViewGroup): BaseItemViewHolder {
        // Inflated with attachToRoot false so the list attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(itemType, parent, false)
        return ArticleViewHolder(view)
    }

    override fun createFooterViewHolder(parent: ViewGroup): BaseFooterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(footerType, parent, false)
        return FooterViewHolder(view, footerClick)
    }

    class ArticleViewHolder(
        private val containerView: View
    ) : BaseItemViewHolder(containerView) {

        private val binding = ArticleItemBinding.bind(containerView)

        override fun bind(
            item: Any?,
            itemClick: (Any?) -> Unit
        ) {
            // Only the two ArticleUI subtypes are rendered, and any other item leaves the views as
            // their previous binding set them.
            when (item) {
                is ArticleDocUI -> showDocArticle(item.title, item.preview)
                is ArticleLinkUI -> showLinkArticle(item.title)
            }
            // Set again on every bind so that a recycled row reports the item it now shows.
            binding.articleContainer.setDebouncedClickListener {
                itemClick.invoke(item)
            }
        }

        private fun showLinkArticle(title: String) {
            with(binding) {
                articleTitle.text = title
                articleLinkIcon.makeVisible()
                articleBody.setGone()
            }
        }

        /**
         * Hides the link icon, which a link binding may have left visible on a recycled row, and
         * lets bindPreviewText fill the body.
         */
        private fun showDocArticle(title: String, preview: String) {
            with(binding) {
                articleTitle.text = title
                articleLinkIcon.setGone()
                preview.bindPreviewText(articleBody)
            }
        }
    }

    class FooterViewHolder(
        view: View,
        footerClick: () -> Unit
    ) : BaseFooterViewHolder(view), KoinAware {

        private val binding = FooterBinding.bind(view)
        /**
         * Resolved lazily through Koin on first use, which happens in bind.
         */
        private val strings by inject<LocalizedStrings>()

        /**
         * footerClick is fixed for each holder, so the listener is set once here rather than on
         * every bind.
         */
        init {
            binding.button.setOnClickListener { footerClick() }
        }

        /**
         * Text is refreshed from the localized strings on each bind.
         */
        override fun bind() {
            binding.button.text = strings.getGetInTouch()
            binding.cantFindText.text = strings.getCantFindAnswer()
        }
    }
}
