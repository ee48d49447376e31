/*
 * Signs a user in to a chosen server and opens MainActivity once the account is stored. A saved
 * session skips the form. Otherwise the button runs Net.login on an IO thread and shows any error
 * text back on the main thread.
 */
package org.ixdavia

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.ixdavia.databinding.ActivityLoginBinding

class LoginActivity : AppCompatActivity() {
    private lateinit var b: ActivityLoginBinding
    private lateinit var prefs: Prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // signedIn needs both a token and a server, so a stored server alone still shows the form;
        // finish() drops this screen so Back does not return to it.
        if (prefs.signedIn) {
            startActivity(Intent(this, MainActivity::class.java)); finish(); return
        }
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        // The saved server is prefilled already trimmed and without trailing slashes, because the
        // Prefs setter strips them.
        b.server.setText(prefs.server)

        b.signIn.setOnClickListener {
            val server = b.server.text.toString().trim()
            val user = b.user.text.toString().trim()
            val pass = b.pass.text.toString()
            if (server.isEmpty()) { b.msg.setText(R.string.no_server); return@setOnClickListener }
            // A missing user or password returns without any message, unlike a missing server.
            if (user.isEmpty() || pass.isEmpty()) return@setOnClickListener
            // Disabling the button blocks a second login while this one runs; every failure path
            // re-enables it.
            b.signIn.isEnabled = false; b.msg.text = ""
            lifecycleScope.launch {
                // err is null on success, otherwise the text to show: 401 becomes the localized
                // sign-in failure, and other ApiErrors carry the server detail or "HTTP <code>".
                val err = withContext(Dispatchers.IO) {
                    try { Net.login(prefs, server, user, pass); null }
                    catch (e: ApiError) { if (e.code == 401) getString(R.string.sign_in_failed) else e.message }
                    catch (e: Exception) { e.message ?: getString(R.string.err_generic) }
                }
                // lifecycleScope resumes on the main thread, so views can be touched here.
                if (err == null) {
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java)); finish()
                } else { b.msg.text = err; b.signIn.isEnabled = true }
            }
        }
    }
}
