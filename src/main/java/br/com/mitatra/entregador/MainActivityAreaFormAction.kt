/*
 * Packages the area form's widgets, editing flag, JSON record and shared area reference into a
 * no-argument callable; invoking it passes them unchanged to MainActivity.submitAreaForm and
 * returns its result.
 */
package br.com.mitatra.entregador

import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MainActivityAreaFormAction(
    val box: CheckBox,
    val activity: MainActivity,
    val editing: Boolean,
    val own: CheckBox,
    val v: JSONObject,
    val key: EditText,
    val types: RadioGroup,
    val area: Ref.ObjectRef<Any?>
) : () -> Any {
    override fun invoke() = MainActivity.submitAreaForm(box, activity, editing, own, v, key, types, area)
}
