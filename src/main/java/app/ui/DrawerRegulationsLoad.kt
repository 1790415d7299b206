/*
 * Sets the view model's subtitle to the user name read from cityExport's transaction worker.
 */
package app.ui

import ru.cyvezo.transport.fragment.DrawerBottomSheetFragmentViewModel

class DrawerRegulationsLoad(
    val viewModel: DrawerBottomSheetFragmentViewModel
) {
    operator fun invoke() {
        viewModel.subtitle.setValue(
            viewModel.cityExport.getTransactionWorker().getUserName()
        )
    }
}
