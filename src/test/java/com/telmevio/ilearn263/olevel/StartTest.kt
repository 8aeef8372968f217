/*
 * Checks that a fresh install with no account opens on the welcome dialog offering Create Account,
 * Login and Exit.
 */
package com.telmevio.ilearn263.olevel

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.AppHost

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun freshInstallShowsAccountChoiceWithThreeButtons() {
        val activity = TestApp.launch().get()
        AppHost.settle(300)
        assertEquals(
            listOf("Welcome", "Create an account or log in with your phone number.", "Create Account", "Login", "Exit"),
            AppHost.texts(activity)
        )
    }
}
