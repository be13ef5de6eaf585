/*
 * Custom preference row that, after the standard binding, moves its icon into a flat CardView with
 * an 8dp corner radius, placing the card first in the icon's former LinearLayout parent.
 */
package me.pellania.myappsandroid.preferences

import android.content.Context
import android.util.TypedValue
import android.widget.LinearLayout

import androidx.cardview.widget.CardView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

class MyAppPreference(context: Context) : Preference(context) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val icon = holder.findViewById(android.R.id.icon)
        // On a rebind, the icon's parent is already the CardView rather than a LinearLayout, so
        // the wrap happens only once.
        val parent = icon.parent
        // Wrap the icon in a card to get rounded corners
        if (parent is LinearLayout) {
            parent.removeView(icon)
            val cardView = CardView(context)
            cardView.addView(icon)
            cardView.elevation = 0f
            // Converts 8dp to pixels for the current screen density, e.g. 16px at density 2.
            cardView.radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, context.resources.displayMetrics)
            parent.addView(cardView, 0)

        }
    }

}
