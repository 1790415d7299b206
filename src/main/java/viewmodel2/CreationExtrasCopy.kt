/*
 * Builds a CreationExtras whose map starts as a copy of another one's entries. The file-level
 * suppression allows access to the library's internal map.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package viewmodel2

import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasCopy(initialExtras: CreationExtras = CreationExtras.Empty) : CreationExtras() {
    init {
        this.map.putAll(initialExtras.map)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: Key<T>): T? = map[key] as T?
}
