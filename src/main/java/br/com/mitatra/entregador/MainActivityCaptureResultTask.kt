/*
 * Carries one capture's dialog, saved and document values, facing choices, sender token and two
 * frame helper functions in a Runnable, so the result handling can be posted and run later.
 */
package br.com.mitatra.entregador

import org.json.JSONObject

class MainActivityCaptureResultTask(
    val activity: MainActivity,
    val guardDialog: String,
    val guardSaved: String,
    val guardDocument: JSONObject,
    val liveFrame: Boolean,
    val guardFacingBeforeDowngrade: String,
    val guardCapturedFacing: String,
    val guardSenderToken: Long,
    val guardNormalizeFrame: (Any) -> Any,
    val guardAssessCaptureQuality: (Any) -> Any
) : Runnable {
    override fun run() {
        // Arguments go in the exact order of the constructor, which must match
        // handleCaptureResult's parameter order.
        MainActivity.handleCaptureResult(activity, guardDialog, guardSaved, guardDocument, liveFrame, guardFacingBeforeDowngrade, guardCapturedFacing, guardSenderToken, guardNormalizeFrame, guardAssessCaptureQuality)
    }
}
