package br.com.mitatra.entregador

import org.json.JSONObject

class InvoiceDueDateComparator<T> : Comparator<T> {
    /**
     * Compares due_date as plain strings; a missing date reads empty and sorts first.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as JSONObject).optString("due_date"), (b as JSONObject).optString("due_date"))
}
