/*
 * Keeps sign-in state in a private SharedPreferences file. Each property maps to one key and
 * writes with apply(), so a read right after a write sees the new value.
 */
package org.ixdavia

import android.content.Context

class Prefs(ctx: Context) {
    private val p = ctx.getSharedPreferences("neoscan", Context.MODE_PRIVATE)

    var server: String
        get() = p.getString("server", "") ?: ""
        set(v) { p.edit().putString("server", v.trim().trimEnd('/')).apply() }

    var token: String
        get() = p.getString("token", "") ?: ""
        set(v) { p.edit().putString("token", v).apply() }

    var display: String
        get() = p.getString("display", "") ?: ""
        set(v) { p.edit().putString("display", v).apply() }

    var role: String
        get() = p.getString("role", "farmer") ?: "farmer"
        set(v) { p.edit().putString("role", v).apply() }

    val signedIn: Boolean get() = token.isNotEmpty() && server.isNotEmpty()

    /**
     * The server is kept, so the login form can prefill it while signedIn turns false.
     */
    fun signOut() { p.edit().remove("token").remove("display").remove("role").apply() }
}
