/*
 * Builds a sample topic entirely from localized string resources: one title and six cards, each
 * made from a title and content pair. The function sits in a companion object, so callers use it
 * without creating an ExportedTopicExtension.
 */
package me.pellania.latexcards.extensions

import android.content.Context
import me.pellania.latexcards.R
import me.pellania.latexcards.models.ExportedCard
import me.pellania.latexcards.models.ExportedTopic

class ExportedTopicExtension {

    companion object {

        /**
         * The Context is needed only to resolve strings, so the returned text follows the locale
         * of that Context.
         */
        fun getExample(context: Context): ExportedTopic {
            // Cards are listed in the resource numbering order, 1 through 6; adding a card means
            // adding both of its strings and another entry here.
            return ExportedTopic(
                context.getString(R.string.example_title),
                listOf(
                    ExportedCard(
                        context.getString(R.string.example_card_1_title),
                        context.getString(R.string.example_card_1_content)
                    ),
                    ExportedCard(
                        context.getString(R.string.example_card_2_title),
                        context.getString(R.string.example_card_2_content)
                    ),
                    ExportedCard(
                        context.getString(R.string.example_card_3_title),
                        context.getString(R.string.example_card_3_content)
                    ),
                    ExportedCard(
                        context.getString(R.string.example_card_4_title),
                        context.getString(R.string.example_card_4_content)
                    ),
                    ExportedCard(
                        context.getString(R.string.example_card_5_title),
                        context.getString(R.string.example_card_5_content)
                    ),
                    ExportedCard(
                        context.getString(R.string.example_card_6_title),
                        context.getString(R.string.example_card_6_content)
                    )
                )
            )
        }

    }

}
