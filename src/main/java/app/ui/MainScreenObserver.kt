/*
 * Observes one of three LiveData streams for the services screen, chosen by kind. Kind 0 toggles
 * the activity's loading indicator, 1 rebuilds the service list adapter, and any other kind passes
 * a ViewModelException's cause to the activity.
 */
package app.ui

import androidx.lifecycle.Observer
import app.error.ViewModelException
import adapters.ServiceAdapter
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.activity.NewMainActivity

class MainScreenObserver(
	val screen: ServicesFragment,
	val kind: Int
): Observer<Any?> {
	
	override fun onChanged(value: Any?) {
		when (kind) {
			0 -> {
				val isLoading = value as Boolean
				if (isLoading) {
					(screen.activity as NewMainActivity).loadingStart()
				} else {
					(screen.activity as NewMainActivity).loadingEnd()
				}
			}
			1 -> {
				// A null list gives an empty adapter. The same instance goes to the screen and the
				// table before its click handler is set.
				val adapter = ServiceAdapter(value as List<ServiceItem>? ?: emptyList())
				screen.adapter = adapter
				screen.servicesTable.adapter = adapter
				screen.adapter.onServiceSelected = ServiceClickHandler(screen)
			}
			else -> {
				// A null error is ignored.
				val error = value as ViewModelException?
				if (error != null) {
					(screen.requireActivity() as NewMainActivity).onLoadFailure(error.exception)
				}
			}
		}
	}
}
