package br.com.mitatra.entregador

import org.json.JSONObject

object AppReleasePolicy {
    class Release(val code: Int, val name: String, val notes: String)

    /**
     * The release that the API describes, only where it is for this package and its version code
     * is above the installed one. A missing or malformed field gives null.
     */
    fun newer(remote: JSONObject, packageName: String, installedCode: Int): Release? {
        val target = remote.opt("package") as? String ?: return null
        val code = remote.opt("code") as? Int ?: return null
        val name = (remote.opt("name") as? String)?.takeIf(String::isNotBlank) ?: return null
        val notes = remote.opt("notes") as? String ?: return null
        return if (target == packageName && code > installedCode) Release(code, name, notes) else null
    }
}
