/*
 * Exposes the given PushStorage as a read-only property for code that receives the holder.
 */
package app.push.dispatch

import android.content.Context
import app.push.storage.PushStorage

class StorageHolder(context: Context, val storage: PushStorage)
