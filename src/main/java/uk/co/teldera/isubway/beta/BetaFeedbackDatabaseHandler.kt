/*
 * Sends beta-map feedback to a Firebase Realtime Database under an anonymous user's id, and does
 * nothing unless the beta_map_enabled config flag is true. connect must run first: it either
 * reuses the signed-in user's uid or signs in anonymously, and writeFeedbackToDatabase needs the
 * uid it stores. Without that uid, a write is logged and dropped. Each write builds a BetaFeedback
 * with device and version details and stores it under a freshly pushed key beneath the user's
 * path.
 */
package uk.co.teldera.isubway.beta

import android.os.Build
import android.util.Log
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import uk.co.teldera.isubway.tagmanager.TagContainerManager
import uk.co.teldera.isubway.utils.Logger
import uk.co.teldera.newyorksub.BuildConfig

object BetaFeedbackDatabaseHandler {
    private val TAG = "BetaFeedbackDatabaseHandler"

    /**
     * Stays null until connect or the sign-in callback sets it, and while it is null every write
     * aborts.
     */
    private var userId: String? = null
    var feedbackSent = false

    @JvmStatic
    fun connect() {
        if (TagContainerManager.isConfigTrue("beta_map_enabled")) {
            Logger.info(TAG, "connect")

            // Initialize Firebase Auth
            val auth = Firebase.auth

            val currentUser = auth.currentUser
            if (currentUser == null) {
                // Sign in to Firebase
                signIn()
            } else {
                userId = currentUser.uid
                Logger.info(
                    TAG,
                    "connected:success id = $userId"
                )
            }
        }
    }

    private fun getDatabaseRef(): DatabaseReference? {
        val db: FirebaseDatabase
        val dbUrl: String? = TagContainerManager.getConfigValue("beta_map_database")
        // A null or blank configured URL falls back to the app's default database instance.
        db = if (!dbUrl.isNullOrBlank()) {
            Firebase.database(dbUrl)
        } else {
            Firebase.database
        }
        var ref: DatabaseReference? = null
        // Returns null when no user id is known, and callers then skip the push and the update.
        if (userId != null) {
            ref =
                db.getReference(getDatabaseTopLevel() + "/feedback/betamap/" + userId)
        }
        return ref
    }

    private fun getDatabaseTopLevel(): String {
        return "newyork"
    }

    private fun getFeedbackObject(userFeedback: String): BetaFeedback {
        // The time is rendered in the Europe/London zone, and the z pattern prints the zone name
        // in effect, such as GMT or BST.
        val timestamp = Instant.now().atZone(ZoneId.of("Europe/London"))
            .format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss z"))
        return BetaFeedback(
            userFeedback,
            "android",
            BuildConfig.VERSION_NAME,
            Build.VERSION.RELEASE,
            java.lang.String.join(" ", Build.MANUFACTURER, Build.MODEL),
            timestamp
        )
    }

    private fun signIn() {
        Logger.info(TAG, "sign in")
        val auth = Firebase.auth
        auth.signInAnonymously()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    userId = Firebase.auth.currentUser?.uid
                    Logger.info(TAG, "signInAnonymously:success id = $userId")
                } else {
                    val e: Throwable? = task.exception

                    if (BuildConfig.DEBUG) {
                        Log.w(TAG, "signInAnonymously:failure")
                    }
                    e!!.printStackTrace()
                }
            }
    }

    fun updateFeedbackSent(sent: Boolean) {
        feedbackSent = sent
    }

    @JvmStatic
    fun writeFeedbackToDatabase(userFeedback: String) {
        if (TagContainerManager.isConfigTrue("beta_map_enabled")) {
            Logger.info(TAG, "write to database")
            if (userId != null) {
                val ref = getDatabaseRef()
                // push generates a new unique child key, so each submission gets its own entry.
                val key = ref?.push()?.key
                val childUpdates: MutableMap<String?, Any> = HashMap()
                childUpdates[key] = getFeedbackObject(userFeedback)
                // updateChildren writes only the new key, leaving earlier feedback under this user
                // untouched.
                ref?.updateChildren(childUpdates)
            } else {
                Logger.info(
                    TAG,
                    "write to database - user id is null, abort"
                )
            }
        }
    }
}
