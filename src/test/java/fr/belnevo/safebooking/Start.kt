/*
 * Helpers that drive the app as the Dart side and Telecom would, plus Start, a runner configured
 * by system properties. callChannel sends a method through the stub messenger and collects the
 * answers in a list. screen() builds Call.Details, hands them to onScreenCall and polls the shadow
 * service for the response to those exact details. Start sets up the lookup server and the
 * activity, runs the -Dchannel methods (answering any role dialog as -Dgrant says), then screens
 * each -Dcalls number and prints what was posted.
 */
package fr.belnevo.safebooking

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.Notification
import android.app.NotificationManager
import android.app.role.RoleManager
import android.app.role.RoleManager.ROLE_CALL_SCREENING
import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService.CallResponse
import fr.belnevo.safebooking.api.LookupServer
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder

// The Dart side: the list gets the answers.
fun MainActivity.callChannel(method: String) = mutableListOf<Any?>().also { answers ->
    flutterEngine.dartExecutor.binaryMessenger.send("fr.belnevo.safebooking/call_screening", method,
        object : MethodChannel.Result {
            // Every answer is appended, so a test can tell zero, one or two answers apart.
            override fun success(result: Any?) { answers += result }
            override fun notImplemented() { answers += "notImplemented" }
        })
}

// Telecom: a call ([number] null for none), and the response to it.
fun SafeBookingCallScreeningService.screen(number: String?, direction: Int = Call.Details.DIRECTION_INCOMING): CallResponse {
    // A null number gives a null handle, as for a call with no caller ID.
    val details = CallDetailsBuilder.newBuilder().setCallDirection(direction)
        .setHandle(number?.let { Uri.fromParts("tel", it, null) }).build()
    // The loop waits for respondToCall instead of assuming onScreenCall answered before returning.
    onScreenCall(details)
    repeat(1000) {
        val last = shadowOf(this).lastRespondToCallInput.orElse(null)
        // The identity check keeps a response left over from an earlier call from being taken for
        // this one.
        if (last?.callDetails === details) return last.callResponse
        // 1000 tries × 10 ms, about ten seconds, before giving up.
        Thread.sleep(10)
    }
    throw AssertionError("no response to the call from $number")
}

/**
 * Title and text joined by " / ", the form the tests expect; a missing extra prints as "null".
 */
val Notification.shown get() = "${extras.getCharSequence(Notification.EXTRA_TITLE)} / ${extras.getCharSequence(Notification.EXTRA_TEXT)}"

// The README's start, not a test: the hosts' part, as -Dchannel, -Dgrant and -Dcalls say.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val api = LookupServer("stubs/api/bookings.csv")
        System.setProperty("safebooking.api", api.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The role is available but not held, so requestCallScreeningRole opens the dialog.
        val roles = shadowOf(activity.getSystemService(RoleManager::class.java)).apply { addAvailableRole(ROLE_CALL_SCREENING) }

        for (name in System.getProperty("channel")?.split(',').orEmpty()) {
            val answers = activity.callChannel(name)
            shadowOf(activity).nextStartedActivityForResult?.let { dialog ->
                val grant = System.getProperty("grant").toBoolean()
                // The role is held before the result arrives, so a later isCallScreeningEnabled in
                // the list answers true.
                if (grant) roles.addHeldRole(ROLE_CALL_SCREENING)
                shadowOf(activity).receiveResult(dialog.intent, if (grant) RESULT_OK else RESULT_CANCELED, null)
            }
            println("$name -> ${answers.joinToString()}")
        }

        val service = Robolectric.setupService(SafeBookingCallScreeningService::class.java)
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))
        for (number in System.getProperty("calls")?.split(',').orEmpty()) {
            // An empty entry, as in -Dcalls=+33622222222,, screens a call with no number.
            val allowed = !service.screen(number.ifEmpty { null }).disallowCall
            // The same hashCode id the service tests use; no notification under it prints "no
            // notification".
            val posted = notifications.getNotification(number.hashCode())?.shown ?: "no notification"
            println("${number.ifEmpty { "(no number)" }}: allowed=$allowed; $posted")
        }
        api.stop()
    }
}
