/*
 * Orders invoice JSON objects by comparing their due_date values as text, not as parsed dates.
 */
package br.com.mitatra.entregador

import org.json.JSONObject

class InvoiceDueDateComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(a.optString("due_date"), b.optString("due_date"))
}
