/*
 * Captures the area key form's widgets, JSON record and shared area reference; invoking it calls
 * MainActivity.submitAreaKeyForm with them and returns its result.
 */
package br.com.mitatra.entregador

import android.widget.CheckBox
import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MainActivityAreaKeyFormAction(
    val box: CheckBox,
    val activity: MainActivity,
    val area: Ref.ObjectRef<Any?>,
    val v: JSONObject,
    val own: CheckBox,
    val key: EditText
) : () -> Any {
    override fun invoke() = MainActivity.submitAreaKeyForm(box, activity, area, v, own, key)
}
