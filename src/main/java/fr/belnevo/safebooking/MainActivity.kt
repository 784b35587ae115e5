/*
 * Lets Dart code check for the call screening role and request it over a method channel. A role
 * request opens a system dialog, so its channel result waits in pendingResult until
 * onActivityResult replies with the user's answer.
 */
package fr.belnevo.safebooking

import android.app.role.RoleManager
import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    companion object {
        private const val CHANNEL = "fr.belnevo.safebooking/call_screening"
        private const val REQUEST_CALL_SCREENING = 1001
    }

    /**
     * Set only when the role dialog is launched and cleared once it is answered, so the parked
     * result gets exactly one reply.
     */
    private var pendingResult: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "requestCallScreeningRole" -> requestCallScreeningRole(result)
                    "isCallScreeningEnabled" -> result.success(isCallScreeningEnabled())
                    else -> result.notImplemented()
                }
            }
    }

    private fun isCallScreeningEnabled(): Boolean {
        val roleManager = getSystemService(RoleManager::class.java)
        return roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }

    /**
     * Replies at once when the outcome is already known: true if the role is held, false if the
     * device does not offer it. Only otherwise is the answer deferred to the dialog.
     */
    private fun requestCallScreeningRole(result: MethodChannel.Result) {
        val roleManager = getSystemService(RoleManager::class.java)
        if (roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
            result.success(true)
            return
        }

        if (!roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
            result.success(false)
            return
        }

        pendingResult = result
        val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQUEST_CALL_SCREENING)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CALL_SCREENING) {
            // RESULT_OK maps to true, and a cancelled or refused dialog maps to false.
            pendingResult?.success(resultCode == RESULT_OK)
            pendingResult = null
        }
    }
}
