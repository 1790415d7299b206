/*
 * Asks the API worker's card manager to refresh info for one card profile. It then sets
 * cardsPresentFlag to true if the view model finds that profile afterwards; an exception ends the
 * call without raising.
 */
package app.ui

import ru.cyvezo.transport.fragment.VirtualCardViewModel

suspend fun restoreCardProfilesInfoCoroutine(viewModel: VirtualCardViewModel, cardProfileId: Int) {
    try {
        viewModel.cardWorkerProvider.getApiWorker().getCardManager()
            .updateCardProfilesInfo(listOf(cardProfileId)) // единственный переданный Id
        try {
            if(viewModel.getCardProfile(cardProfileId)!= null){
                viewModel.cardsPresentFlag.setValue(true)

            }
        }
        catch (x: Exception){}
    } catch (t: Exception){

    }
}
