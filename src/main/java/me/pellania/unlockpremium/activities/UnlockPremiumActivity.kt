/*
 * Shows a list of premium arguments and lets the user buy or restore the product named in the
 * configuration. onCreate reads the UnlockPremiumConfig from the "configuration" extra and fills
 * the list. It wires the unlock button to a purchase, and the second button to a purchases query
 * or, in intro mode, to declining the offer. Both billing answers end in onAnswer, which hides the
 * progress bar and closes the screen with RESULT_OK only when the product is owned.
 */
package me.pellania.unlockpremium.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import me.pellania.unlockpremium.R
import me.pellania.unlockpremium.models.PremiumArgument
import me.pellania.unlockpremium.models.UnlockPremiumConfig

/**
 * Lists the configuration's arguments and sells its product. The result's "success" is true only
 * when the store reports the product owned; then the screen closes.
 */
class UnlockPremiumActivity : AppCompatActivity() {

    private lateinit var config: UnlockPremiumConfig
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast needs the extra to be present and of this type.
        config = intent.getSerializableExtra("configuration") as UnlockPremiumConfig

        setContentView(R.layout.activity_unlock_premium)
        // Intro mode changes the title as well as the second button.
        setTitle(if (config.introMode) R.string.premium_unlock_intro else R.string.premium_unlock)

        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = ArgumentsRecyclerViewAdapter(config.arguments)
        progressBar = findViewById(R.id.progressBar)

        findViewById<Button>(R.id.unlock_button).setOnClickListener {
            // The progress bar stays visible until onAnswer runs.
            progressBar.visibility = View.VISIBLE
            BillingClient.purchase(config.productId) { owned -> onAnswer(owned) }
        }
        val restoreButton: Button = findViewById(R.id.restore_button)
        if (config.introMode) {
            // In intro mode the second button declines the offer
            restoreButton.setText(R.string.premium_no_thanks)
            restoreButton.setOnClickListener {
                // An explicit false tells the caller the offer was declined; leaving with back
                // sets no result at all.
                setResult(RESULT_CANCELED, Intent().putExtra("success", false))
                finish()
            }
        } else {
            restoreButton.setOnClickListener {
                progressBar.visibility = View.VISIBLE
                // The product counts as owned only if the queried products include this
                // configuration's id.
                BillingClient.queryPurchases { products -> onAnswer(config.productId in products) }
            }
        }
    }

    private fun onAnswer(owned: Boolean) {
        progressBar.visibility = View.GONE
        // When the product is not owned, the screen stays open with the progress bar hidden, so
        // the user can try again.
        if (owned) {
            setResult(RESULT_OK, Intent().putExtra("success", true))
            finish()
        }
    }

    /**
     * A nested class with no link to the activity; it renders the list it is given and never
     * changes it.
     */
    class ArgumentsRecyclerViewAdapter(
        private val arguments: List<PremiumArgument>
    ) : RecyclerView.Adapter<ArgumentsRecyclerViewAdapter.ArgumentViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ArgumentViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.activity_unlock_premium_item, parent, false)
        )

        override fun onBindViewHolder(holder: ArgumentViewHolder, position: Int) =
            holder.bind(arguments[position])

        override fun getItemCount() = arguments.size

        class ArgumentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val icon: ImageView = itemView.findViewById(R.id.premium_icon)
            private val title: TextView = itemView.findViewById(R.id.premium_title)
            private val description: TextView = itemView.findViewById(R.id.premium_description)

            fun bind(argument: PremiumArgument) {
                icon.setImageResource(argument.icon)
                title.text = argument.title
                description.text = argument.description
            }
        }
    }

}
