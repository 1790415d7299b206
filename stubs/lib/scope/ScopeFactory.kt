// Stand-in for the VK push SDK's scope.ScopeFactory, which Maven does not serve here: a coroutine
// scope on the given context whose children fail independently.
package scope

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

object ScopeFactory {
    fun create(context: CoroutineContext): CoroutineScope = CoroutineScope(SupervisorJob() + context)
}
