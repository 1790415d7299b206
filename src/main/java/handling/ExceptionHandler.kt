package handling

/**
 * Receives exceptions raised while a task runs and hears when the task is over.
 */
interface ExceptionHandler {
    /** Deals with [exception]: returns a value to go on with, or throws. */
    fun handle(exception: HandledException): Any

    fun onFinished()
}
