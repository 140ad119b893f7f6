/*
 * Holds the adjustment kind selector, value field, previous balance and row list; invoking it
 * forwards them to MainActivity.submitBalanceAdjustment and returns its result.
 */
package br.com.mitatra.entregador

import android.widget.EditText
import android.widget.RadioGroup
import org.json.JSONObject

class MainActivityBalanceAdjustmentAction(
    val kind: RadioGroup,
    val valueInput: EditText,
    val activity: MainActivity,
    val previousBalance: Long,
    val rows: MutableList<JSONObject>
) : () -> Any {
    override fun invoke() = MainActivity.submitBalanceAdjustment(kind, valueInput, activity, previousBalance, rows)
}
