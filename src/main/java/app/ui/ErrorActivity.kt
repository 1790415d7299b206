package app.ui

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.error.ViewModelException
import ru.ps55.omka.R

/**
 * Shows the error a screen passed under the "error" extra; the activity closes with the dialog.
 */
class ErrorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val error = intent.getSerializableExtra("error") as? ViewModelException
        AlertDialog.Builder(this)
            .setMessage(error?.exception?.message ?: getString(R.string.location_error_default))
            .setPositiveButton(R.string.menuClose) { _, _ -> finish() }
            .setOnDismissListener { finish() }
            .show()
    }
}
