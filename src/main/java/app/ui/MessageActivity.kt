package app.ui

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import ru.ps55.omka.R

/**
 * Shows the text a screen passed under the "message" extra; the activity closes with the dialog.
 */
class MessageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlertDialog.Builder(this)
            .setMessage(intent.getStringExtra("message") ?: "")
            .setPositiveButton(R.string.menuClose) { _, _ -> finish() }
            .setOnDismissListener { finish() }
            .show()
    }
}
