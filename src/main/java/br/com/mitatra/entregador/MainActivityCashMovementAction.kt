/*
 * Bundles the cash movement form's location spinners, opening, manual, value and reason fields,
 * reconciliation checkbox, previous balance and transaction rows; invoking it calls
 * MainActivity.submitCashMovement with all of them.
 */
package br.com.mitatra.entregador

import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject

class MainActivityCashMovementAction(
    val activity: MainActivity,
    val locationField: String,
    val previousBalance: Long,
    val txRows: MutableList<JSONObject>,
    val location: Spinner,
    val opening: EditText,
    val manual: EditText,
    val movementValue: EditText,
    val movementReason: EditText,
    val toLocation: Spinner,
    val reconciled: CheckBox
) : () -> Any {
    override fun invoke() = MainActivity.submitCashMovement(activity, locationField, previousBalance, txRows, location, opening, manual, movementValue, movementReason, toLocation, reconciled)
}
