package ui.codeinput

import ru.cyvezo.transport.utils.codeInputView.CodeInputView

// Kind 0 redraws the view; any other kind acts on the view's active state.
class CodeInputTask(
    private val view: CodeInputView,
    private val kind: Int
) : Runnable {
    override fun run() {
        // The active state is read when the task runs, not when it is posted, so it reflects the
        // current state.
        when (kind) {
            0 -> view.invalidate()
            else -> if (view.isActive) view.onActive() else view.onInactive()
        }
    }
}
