package org.ixdavia

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.content.Context
import android.widget.EditText

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun loginFormPrefillsSavedServer() {
        Prefs(RuntimeEnvironment.getApplication()).server = "http://127.0.0.1:9/"
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("http://127.0.0.1:9", a.findViewById<EditText>(R.id.server).text.toString())
    }
}
