/*
 * Looks up each incoming caller's number on a remote HTTP service and shows the returned
 * reliability score as a high-importance notification. onCreate registers the notification channel
 * that showCallerNotification posts to. onScreenCall runs the lookup on a new thread so the
 * callback returns at once. Every path, including a failed lookup, ends in respondAllow, so the
 * lookup only adds a notification and never blocks the call.
 */
package fr.belnevo.safebooking

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Android CallScreeningService — intercepts incoming calls to check
 * client reliability via SafeBooking API before letting them ring.
 *
 * Requires the app to hold the call screening role.
 */
class SafeBookingCallScreeningService : CallScreeningService() {

    companion object {
        private const val TAG = "SafeBookingScreen"
        /**
         * This is the default lookup base, and the system property safebooking.api replaces it
         * when set.
         */
        private const val API_BASE = "https://api.example/safebooking"
        /**
         * The same ID must be used by createNotificationChannel and the Notification.Builder so
         * that posted notifications land in the registered channel.
         */
        private const val CHANNEL_ID = "safebooking_caller_id"
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onScreenCall(callDetails: Call.Details) {
        // For a tel: handle this is the number itself. A call with no handle, or an outgoing one,
        // is allowed at once, with no lookup.
        val phoneNumber = callDetails.handle?.schemeSpecificPart
        if (phoneNumber == null || callDetails.callDirection == Call.Details.DIRECTION_OUTGOING) {
            respondAllow(callDetails)
            return
        }

        Log.d(TAG, "Screening call from: $phoneNumber")

        // Lookup caller reliability on a background thread
        Thread {
            var conn: HttpURLConnection? = null
            try {
                // Encoding keeps characters such as + or spaces from breaking the URL path; for
                // example, +33612345678 becomes %2B33612345678.
                val encoded = URLEncoder.encode(phoneNumber, "UTF-8")
                val url = URL("${System.getProperty("safebooking.api", API_BASE)}/lookup/$encoded")
                conn = url.openConnection() as HttpURLConnection
                // Connecting and reading are each capped at 3000 ms, which bounds how long the
                // lookup can hold up the response.
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                conn.requestMethod = "GET"

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    // A missing or wrongly typed key throws JSONException, which the catch below
                    // turns into a plain allow with no notification.
                    val score = json.getInt("score")
                    val risk = json.getString("risk")
                    val noShows = json.getInt("no_shows")
                    val totalBookings = json.getInt("total_bookings")

                    // Show reliability notification
                    showCallerNotification(phoneNumber, score, risk, noShows, totalBookings)

                    // Allow the call
                    respondAllow(callDetails)
                } else {
                    respondAllow(callDetails)
                }
            } catch (e: Exception) {
                Log.e(TAG, "API lookup failed: ${e.message}")
                respondAllow(callDetails)
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    /**
     * Every blocking and hiding flag is false, so the call rings and is logged and notified as
     * usual.
     */
    private fun respondAllow(callDetails: Call.Details) {
        val response = CallResponse.Builder()
            .setDisallowCall(false)
            .setRejectCall(false)
            .setSkipCallLog(false)
            .setSkipNotification(false)
            .build()
        respondToCall(callDetails, response)
    }

    private fun showCallerNotification(
        phone: String, score: Int, risk: String,
        noShows: Int, totalBookings: Int,
    ) {
        // Unknown risk values are shown exactly as the service sent them, with a generic info
        // emoji.
        val riskLabel = when (risk) {
            "low" -> "Fiable"
            "medium" -> "Attention"
            "high" -> "Risque élevé"
            "critical" -> "Très risqué"
            else -> risk
        }
        val emoji = when (risk) {
            "low" -> "✅"
            "medium" -> "⚠️"
            "high" -> "🔴"
            "critical" -> "🚨"
            else -> "ℹ️"
        }

        val title = "$emoji SafeBooking: $riskLabel ($score/100)"
        val body = "$phone — $noShows no-show(s) sur $totalBookings réservation(s)"

        val notificationManager = getSystemService(NotificationManager::class.java)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_CALL)
            .build()

        // Using the number's hash as the ID means a second call from the same number replaces the
        // earlier notification instead of adding another. Numbers with equal hashes would replace
        // each other.
        notificationManager.notify(phone.hashCode(), notification)
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Identification d'appelant SafeBooking",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Affiche le score de fiabilité lors d'un appel entrant"
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }
}
