/*
 * Sets the view model's title to the support email its transaction worker reports.
 */
package app.ui

import ru.cyvezo.transport.fragment.DrawerBottomSheetFragmentViewModel

class OfferLoader(private val viewModel: DrawerBottomSheetFragmentViewModel) {
    fun load() {
        this.viewModel.title.setValue(viewModel.cityExport.getTransactionWorker().getSupportEmail())
    }
}
