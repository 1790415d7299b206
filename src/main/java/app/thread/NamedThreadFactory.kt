/*
 * Creates threads that all share one fixed name and one daemon flag.
 */
package app.thread

import java.util.concurrent.ThreadFactory

class NamedThreadFactory(
    val name: String,
    val daemon: Boolean
) : ThreadFactory {

    override fun newThread(runnable: Runnable): Thread {
        // Every thread gets the same name, not a numbered one.
        return Thread(runnable, name).apply {
            isDaemon = daemon
        }
    }

}
