/*
 * Robolectric tests for MainActivity's call_screening channel and for
 * SafeBookingCallScreeningService. The activity tests send method names through callChannel and
 * read the returned list, where an empty list means no answer yet. The service tests start a
 * LookupServer on the bookings CSV and set safebooking.api in its initializer, which runs before
 * the service is built. Calls go through screen(), and notifications are checked through the
 * shadow NotificationManager.
 */
package fr.belnevo.safebooking

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.NotificationManager
import android.app.role.RoleManager
import android.app.role.RoleManager.ROLE_CALL_SCREENING
import android.telecom.Call
import fr.belnevo.safebooking.api.LookupServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a freshly set-up activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The shadow starts with the role neither held nor available, and each test adds what it
     * needs.
     */
    private val roles = shadowOf(activity.getSystemService(RoleManager::class.java))

    @Test fun isTheManifestsLauncher() {
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!.component!!
        assertEquals(MainActivity::class.java.name, launch.className)
    }

    @Test fun isCallScreeningEnabledTellsWhetherTheRoleIsHeld() {
        assertEquals(listOf(false), activity.callChannel("isCallScreeningEnabled"))
        roles.addHeldRole(ROLE_CALL_SCREENING)
        assertEquals(listOf(true), activity.callChannel("isCallScreeningEnabled"))
    }

    /**
     * Held gives true at once; not held and not available gives false, and no dialog is started in
     * either case.
     */
    @Test fun requestAnswersAtOnceWhenHeldOrNotOffered() {
        roles.addHeldRole(ROLE_CALL_SCREENING)
        assertEquals(listOf(true), activity.callChannel("requestCallScreeningRole"))
        roles.removeHeldRole(ROLE_CALL_SCREENING)
        assertEquals(listOf(false), activity.callChannel("requestCallScreeningRole"))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    /**
     * The answer follows the result code alone, since the role is never added as held; the loop's
     * second pass shows that a new request works after the first one was answered.
     */
    @Test fun requestGoesThroughTheRoleDialogAndIsAnsweredOnce() {
        roles.addAvailableRole(ROLE_CALL_SCREENING)
        for ((resultCode, granted) in listOf(RESULT_OK to true, RESULT_CANCELED to false)) {
            val answers = activity.callChannel("requestCallScreeningRole")
            val dialog = shadowOf(activity).nextStartedActivityForResult
            assertEquals(1001, dialog.requestCode)
            // Nothing is answered until the dialog returns.
            assertEquals(emptyList<Any?>(), answers)
            // The result is delivered twice, yet the list gets one entry, so each request is
            // answered only once.
            repeat(2) { shadowOf(activity).receiveResult(dialog.intent, resultCode, null) }
            assertEquals(listOf(granted), answers)
        }
    }

    @Test fun otherMethodsAreNotImplemented() {
        // The fake Result records notImplemented as this marker string.
        assertEquals(listOf("notImplemented"), activity.callChannel("nope"))
    }
}

@RunWith(RobolectricTestRunner::class)
class ScreeningServiceTest {
    private val api = LookupServer("stubs/api/bookings.csv").also { System.setProperty("safebooking.api", it.url) }
    private val service = Robolectric.setupService(SafeBookingCallScreeningService::class.java)
    private val manager = service.getSystemService(NotificationManager::class.java)!!

    /**
     * Each test starts its own server, so stopping it and clearing the property keeps tests apart.
     */
    @After fun stopApi() {
        api.stop()
        System.clearProperty("safebooking.api")
    }

    @Test fun createsTheCallerIdChannel() {
        val channel = manager.getNotificationChannel("safebooking_caller_id")
        assertEquals("Identification d'appelant SafeBooking", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    }

    @Test fun postsTheCallersReliabilityAndLetsTheCallRing() {
        // Scores come from LookupServer: honoured bookings × 100 / total, so one no-show of 2
        // gives (2-1)*100/2 = 50, and one of 1 gives 0.
        val expected = mapOf(
            "+33622222222" to "⚠️ SafeBooking: Attention (50/100) / +33622222222 — 1 no-show(s) sur 2 réservation(s)",
            "+33644444444" to "🚨 SafeBooking: Très risqué (0/100) / +33644444444 — 1 no-show(s) sur 1 réservation(s)",
        )
        // A repeat call replaces its notification.
        for (number in expected.keys + "+33622222222") {
            assertFalse(service.screen(number).disallowCall)
            // The notification id is the number's hashCode, which is how the repeat call lands on
            // the same one.
            assertEquals(expected[number], shadowOf(manager).getNotification(number.hashCode()).shown)
        }
        // Three calls post only two notifications.
        assertEquals(2, shadowOf(manager).size())
    }

    @Test fun allowsWithoutNotificationWhenNothingIsKnown() {
        assertFalse(service.screen("+33699999999").disallowCall)
        assertFalse(service.screen(null).disallowCall)
        assertFalse(service.screen("+33622222222", Call.Details.DIRECTION_OUTGOING).disallowCall)
        // Once the server is down, the lookup for a known number fails, yet the call still rings.
        api.stop()
        assertFalse(service.screen("+33622222222").disallowCall)
        assertEquals(0, shadowOf(manager).size())
    }
}
