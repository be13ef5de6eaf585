/*
 * Runs a flashcard game for one topic. The topic and cards come from the launching intent and go
 * to a view model built through GameViewModelFactory. Observers on the view model's live data
 * redraw the ad, the card, the score and the end-of-deck controls, while taps on the card and
 * buttons call back into the view model. When no card is left, the view model is asked to check
 * for the Premium intro, which can open the unlock screen. That screen's result updates
 * UserService and calls onAppear again, as every resume also does.
 */
package me.pellania.latexcards.activities

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import me.pellania.latexcards.R
import me.pellania.latexcards.extensions.config
import me.pellania.latexcards.models.Card
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.services.UserService
import me.pellania.latexcards.viewmodels.GameViewModel
import me.pellania.latexcards.viewmodels.GameViewModelFactory
import me.pellania.latexcards.views.LaTeXView
import me.pellania.unlockpremium.activities.UnlockPremiumActivity
import java.io.Serializable

class GameActivity : AppCompatActivity() {

    private lateinit var mAdView: AdView

    /**
     * Assigned at the start of onCreate, before any observer, click listener or result callback
     * can read it.
     */
    lateinit var viewModel: GameViewModel
    private lateinit var rootView: ConstraintLayout
    private lateinit var topicText: TextView
    private lateinit var scoreText: TextView
    private lateinit var cardView: CardView
    private lateinit var titleText: TextView
    lateinit var tapText: TextView
    lateinit var latexView: LaTeXView
    private lateinit var skipButton: Button
    private lateinit var nextButton: Button
    private lateinit var doneText: TextView
    private lateinit var playAgainButton: Button
    private lateinit var closeButton: Button

    // MARK: - Results

    private val unlockPremiumRequest = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->

        // Get Premium status and refresh the view model
        if (result.data?.getBooleanExtra("success", false) == true) {
            // Premium is only ever set to true here, never cleared, and only when the returned
            // intent carries success as true.
            UserService.getInstance(application).isUserPremium = true
        }
        // The intro flag is cleared whether or not the purchase succeeded, and then onAppear lets
        // the view model pick up both values.
        UserService.getInstance(application).showPremiumIntro = false
        viewModel.onAppear()

    }

    // MARK: - View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get topic and cards
        val topic = intent.getSerializableExtra("topic") as? Topic
        // A missing extra or one of the wrong type gives an empty list, and array elements that
        // are not Card are dropped. A missing topic arrives as null.
        val cards = (intent.getSerializableExtra("cards") as? Array<*>)?.toList()
            ?.filterIsInstance<Card>() ?: listOf()

        // Initialize view model
        viewModel = ViewModelProvider(this, GameViewModelFactory(application, topic, cards))
            .get(GameViewModel::class.java)

        // Set view
        setContentView(R.layout.activity_game)

        // Add adView
        mAdView = findViewById(R.id.adView)
        // The ad is requested even for Premium users, because the premium observer only hides the
        // view.
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // Get UI references
        rootView = findViewById(R.id.root_view)
        topicText = findViewById(R.id.text_topic)
        scoreText = findViewById(R.id.text_score)
        cardView = findViewById(R.id.card_view)
        titleText = findViewById(R.id.text_title)
        tapText = findViewById(R.id.text_tap)
        latexView = findViewById(R.id.latex_view)
        skipButton = findViewById(R.id.button_skip)
        nextButton = findViewById(R.id.button_next)
        doneText = findViewById(R.id.text_done)
        playAgainButton = findViewById(R.id.button_play_again)
        closeButton = findViewById(R.id.button_close)

        // Update ads when the Premium status is changed
        viewModel.premium.observe(this) { premium ->

            // Update ad view
            mAdView.visibility = if (premium) View.GONE else View.VISIBLE

        }

        // Each emission of true launches the unlock screen again, and the configuration is cast to
        // Serializable so it can travel as an extra.
        viewModel.showPremiumIntro.observe(this) { show ->
            if (show) {
                val intent = Intent(this, UnlockPremiumActivity::class.java)
                intent.putExtra("configuration", config(true, this) as Serializable)
                unlockPremiumRequest.launch(intent)
            }
        }

        // Set topic name
        viewModel.topic.value?.let {
            // Read once rather than observed, so the header keeps its layout text when the topic
            // is null.
            topicText.text = it.name
        }

        // Update view when showAnswer attribute is changed
        viewModel.answerShown.observe(this) { shown ->
            tapText.visibility = if (shown) View.INVISIBLE else View.VISIBLE
            // Mirrors the visibility that the flip animation sets, so the card face survives a
            // re-emission after showAnswer.
            latexView.visibility = if (shown) View.VISIBLE else View.INVISIBLE
        }

        // Listen for changes in current card
        viewModel.currentCardIndex.observe(this) {

            // Get the current card
            val currentCard = viewModel.getCurrentCard()

            // Update view when there is no more card
            cardView.visibility = if (currentCard == null) View.GONE else View.VISIBLE
            // A null current card means the deck is finished, so the card is swapped for the done
            // text and the close button.
            doneText.visibility = if (currentCard == null) View.VISIBLE else View.GONE
            // Play again appears only when the deck is finished and at least one card was skipped.
            playAgainButton.visibility = if (
                currentCard == null && viewModel.skipped.value!!.isNotEmpty()
            ) View.VISIBLE else View.GONE
            closeButton.visibility = if (currentCard == null) View.VISIBLE else View.GONE
            // The format gets the current index, the card count and the skipped count. For
            // example, index 3 of 10 cards with 1 skipped fills the game_score string with 3, 10
            // and 1.
            scoreText.text = String.format(
                getString(R.string.game_score),
                viewModel.currentCardIndex.value,
                viewModel.cards.value?.size,
                viewModel.skipped.value?.size
            )

            // Update card contents and check for Premium Intro if there is no more card
            if (currentCard != null) {
                titleText.text = currentCard.title
                latexView.setLaTeX(currentCard.content)
            } else {
                // Runs on every index emission that finds no card, not only the first one.
                viewModel.checkForPremiumIntro()
            }

        }

        // Flip the card when tapping on it
        cardView.setOnClickListener {
            // Taps are ignored only once showAnswer has updated answerShown, which happens after
            // both halves of the flip.
            if (viewModel.answerShown.value == true) {
                return@setOnClickListener
            }
            // The first half turns the card from 0 to 90 degrees in 150 ms. At its end the card is
            // edge-on, so the prompt is swapped for the answer while neither face can be seen.
            val rotation1 = ObjectAnimator().apply {
                propertyName = "rotationY"
                setFloatValues(0f, 90f)
                duration = 150
                setTarget(cardView)
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(p0: Animator) = Unit
                    override fun onAnimationCancel(p0: Animator) = Unit
                    override fun onAnimationRepeat(p0: Animator) = Unit
                    override fun onAnimationEnd(p0: Animator) {
                        tapText.visibility = View.INVISIBLE
                        latexView.visibility = View.VISIBLE
                    }
                })
            }
            // The second half starts at -90 degrees after a 150 ms delay, so it picks up where the
            // first half stopped and turns the card back to face the user. showAnswer is called
            // only after this second half ends.
            val rotation2 = ObjectAnimator().apply {
                propertyName = "rotationY"
                setFloatValues(-90f, 0f)
                duration = 150
                setTarget(cardView)
                startDelay = 150
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(p0: Animator) = Unit
                    override fun onAnimationCancel(p0: Animator) = Unit
                    override fun onAnimationRepeat(p0: Animator) = Unit
                    override fun onAnimationEnd(p0: Animator) {
                        viewModel.showAnswer()
                    }
                })
            }
            // Both halves start together, and the startDelay on the second one is what puts them
            // in sequence.
            rotation1.start()
            rotation2.start()
        }

        // processNext gets true for skip and false for next, which is the only difference between
        // the two buttons.
        skipButton.setOnClickListener { viewModel.processNext(true) }
        nextButton.setOnClickListener { viewModel.processNext(false) }
        playAgainButton.setOnClickListener { viewModel.reset() }
        closeButton.setOnClickListener {
            // The view model gets the activity before finish closes it.
            viewModel.done(this)
            finish()
        }

        // Limit the answer height to the space left on screen
        rootView.post {
            // Posted so it runs after the first layout pass, when rootView and topicText report
            // real heights. The 400 are density-independent pixels. Example: rootView 2000,
            // topicText 100 and densityDpi 480 give 2000 - 400 * 3 - 100 = 700 pixels.
            val params = latexView.layoutParams as ConstraintLayout.LayoutParams
            params.matchConstraintMaxHeight = (
                rootView.height - topicText.height
                - 400 * (resources.displayMetrics.densityDpi.toDouble()
                    / DisplayMetrics.DENSITY_DEFAULT)
            ).toInt()
            // The params are assigned back so the view lays itself out again with the new maximum
            // height.
            latexView.layoutParams = params
        }

    }

    override fun onResume() {
        super.onResume()
        // This also runs right after onCreate on the first start, as well as on every return to
        // the screen.
        viewModel.onAppear()
    }

}
