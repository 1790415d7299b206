/*
 * Caches each KClass's Java class name. Concurrent misses may compute and store the same name
 * twice.
 */
package reflect

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

object ClassNameCache {
    val cache = ConcurrentHashMap<KClass<*>, String>()

    fun getClassName(kClass: KClass<*>): String {
        var name = cache[kClass]
        if (name == null) {
            name = kClass.java.name
            cache[kClass] = name
        }
        return name!!
    }
}
