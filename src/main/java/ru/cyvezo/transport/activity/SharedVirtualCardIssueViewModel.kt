/*
 * Holds the choices and progress of a virtual card issue flow shared between screens: profile,
 * color, name, step and selected sector. setIssueOperation keeps operationId in step with the
 * posted operation. reset clears all of these but leaves issueStatus untouched.
 */
package ru.cyvezo.transport.activity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardIssueOperation
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile

class SharedVirtualCardIssueViewModel(val cityExport: WorkerProvider) : ViewModel() {
    var cardProfile: CardProfile? = null
    var cardColor: CardColor? = null
    var cardName: String = ""
    var cardDescription: String = ""

    var issueStep: Int = 0

    val issueOperation: MutableLiveData<CardIssueOperation> = MutableLiveData()

    val issueStatus: MutableLiveData<Any> = MutableLiveData()

    val checkResults: HashMap<Int, CardCheckResult> = HashMap()

    var operationId: String = ""
    var pendingId: Int? = null
    var selectedSectorId: Int? = null

    fun reset() {
        checkResults.clear()
        cardName = ""
        cardDescription = ""
        issueStep = 0
        operationId = ""
        cardProfile = null
        cardColor = null
        pendingId = null
        selectedSectorId = null
        issueOperation.setValue(null)
    }

    fun setIssueOperation(operation: CardIssueOperation): Unit {
        operationId = operation.id
        issueOperation.setValue(operation)
    }

    fun setSelectedSectorId(sectorId: Int) {
        selectedSectorId = sectorId
    }

}
