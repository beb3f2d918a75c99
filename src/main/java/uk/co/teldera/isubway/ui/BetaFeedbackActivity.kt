/*
 * Shows a beta feedback screen with two panels, a form and a sent confirmation, chosen from the
 * feedbackSent flag held by BetaFeedbackDatabaseHandler. The submit button starts disabled, and
 * the text watcher enables it only while the input is non-empty. Pressing submit stores the flag
 * as true and swaps the panels. A middle paragraph appears only when the config holds a blog post
 * URL, and makeLinks turns one phrase in it into a link that opens that URL.
 */
package uk.co.teldera.isubway.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.addTextChangedListener

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import uk.co.teldera.isubway.beta.BetaFeedbackDatabaseHandler
import uk.co.teldera.isubway.tagmanager.TagContainerManager
import uk.co.teldera.newyorksub.R

class BetaFeedbackActivity : AppCompatActivity() {

    private var feedbackInput: TextInputEditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_beta_feedback)
        // Resizes the window when the soft keyboard opens, so the form is laid out in the space
        // left above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val feedbackOne = findViewById<LinearLayout>(R.id.beta_feedback_layout_one)
        val feedbackTwo = findViewById<LinearLayout>(R.id.beta_feedback_layout_two)
        // The panel is chosen once, on creation, so a visit after sending opens straight on the
        // confirmation panel.
        if (!BetaFeedbackDatabaseHandler.feedbackSent) {
            feedbackOne?.visibility = View.VISIBLE
            feedbackTwo?.visibility = View.GONE
        } else {
            feedbackOne?.visibility = View.GONE
            feedbackTwo?.visibility = View.VISIBLE
        }
        findViewById<ImageButton>(R.id.beta_feedback_close_button).setOnClickListener{
            finish()
        }
        findViewById<ImageButton>(R.id.beta_feedback_close_button_success).setOnClickListener{
            finish()
        }
        findViewById<TextView>(R.id.beta_feedback_top_text).text = getString(R.string.feedback_string_top,getString(R.string.feedback_paris_name),
            getString(R.string.feedback_newyork_city))
        findViewById<TextView>(R.id.beta_feedback_middle_text).apply {
            val url = TagContainerManager.getConfigValue("beta_map_blog_post_url").orEmpty()
            // An empty or missing blog post URL in the config hides the middle text altogether.
            if (url.isEmpty()) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                val initialString = getString(R.string.feedback_string_middle_two, getString(R.string.feedback_string_middle_one))
                text = initialString
                // The linked phrase is the same string passed into the format, so indexOf inside
                // makeLinks finds it within initialString.
                makeLinks(Pair(getString(R.string.feedback_string_middle_one), View.OnClickListener {
                    // The URL is read from the config again at tap time rather than reusing the
                    // earlier value.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TagContainerManager.getConfigValue("beta_map_blog_post_url"))))
                }))
            }
        }
        val submitButton = findViewById<MaterialButton>(R.id.beta_feedback_submit_button)?.apply {
            // Stays disabled until the text watcher sees non-empty input.
            isEnabled = false
        }
        submitButton?.setOnClickListener {
            // setSoftInputMode replaces the whole mode value, so this drops the earlier
            // ADJUST_RESIZE setting.
            this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED)
            BetaFeedbackDatabaseHandler.updateFeedbackSent(true)
            feedbackOne?.visibility = View.GONE
            feedbackTwo?.visibility = View.VISIBLE
        }
        feedbackInput = findViewById<TextInputEditText>(R.id.beta_feedback_text_input_edit_text)?.apply {
            hint = getString(R.string.feedback_hint)
        }
        feedbackInput?.addTextChangedListener {
            // isNullOrEmpty lets whitespace-only text enable submit, and clearing the field
            // disables it again.
            submitButton?.isEnabled = !it.isNullOrEmpty()
        }
        // A background tap resets the soft-input mode and shows the confirmation panel if feedback
        // was sent; it never hides the form panel.
        findViewById<RelativeLayout>(R.id.beta_feedback_full_parent).setOnClickListener {
            this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED)
            if (BetaFeedbackDatabaseHandler.feedbackSent) {
                feedbackTwo?.visibility = View.VISIBLE
            }
        }
    }

}

/**
 * Makes each phrase clickable at its first occurrence in the current text and skips any phrase
 * that is not found. LinkMovementMethod is what lets taps reach the spans.
 */
private fun TextView.makeLinks(vararg links: Pair<String, View.OnClickListener>) {
    val spannable = SpannableString(text)
    for (link in links) {
        // For "Read the post" and the phrase "the post", start is 5 and the span covers 5 to 13.
        val start = text.indexOf(link.first)
        if (start >= 0) {
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    link.second.onClick(view)
                }
            }, start, start + link.first.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
    movementMethod = LinkMovementMethod.getInstance()
    setText(spannable, TextView.BufferType.SPANNABLE)
}
