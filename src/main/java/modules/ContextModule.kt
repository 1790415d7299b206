package modules

import android.content.Context

/**
 * Carries the application context into AppComponentImpl; the bindings that need a Context (the
 * Room database, the server's base URL) read it from here.
 */
class ContextModule(val context: Context)
