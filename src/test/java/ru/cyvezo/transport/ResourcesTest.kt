/*
 * Inflates the snackbar sheet layout under the app theme and checks that its message and action
 * views come out as Material widgets, that the action starts hidden, and that both imported R
 * packages give the action the same id.
 */
package ru.cyvezo.transport

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.ps55.omka.R

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun appLayoutInflatesUnderTheMaterialTheme() {
        // The wrapper gives the inflater the app theme, so the layout's views resolve their
        // attributes against it rather than against the bare application.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val sheet = LayoutInflater.from(context).inflate(R.layout.snackbar_bottom_sheet, null)
        assertTrue(sheet.findViewById<View>(R.id.snackbarMessage) is MaterialTextView)
        val action = sheet.findViewById<View>(R.id.snackbarAction)
        assertTrue(action is MaterialButton)
        // The sheet is inflated with no parent, so this is the visibility the layout itself
        // declares.
        assertEquals(View.GONE, action.visibility)
        // one resource table: the same ids under every R package the code imports
        assertEquals(R.id.snackbarAction, ru.cyvezo.transport.R.id.snackbarAction)
    }
}
