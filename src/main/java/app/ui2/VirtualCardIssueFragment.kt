package app.ui2

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.args.VirtualCardArgs
import app.error.APIException
import app.prefs.CryptoUtils
import app.prefs.Logging
import app.prefs.SessionStore
import app.ui.CardIssuePayFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.ps55.omka.R

/**
 * Фрагмент выпуска виртуальной транспортной карты.
 *
 * @param initialData начальные данные для экрана выпуска карты.
 */
class VirtualCardIssueFragment(private val initialData: VirtualCardArgs? = null) : Hilt_VirtualCardIssueFragment() {

	companion object {
		private const val DEFAULT_FLAG = 0
	}

	val mode = 1

	/** Флаг, отслеживающий подтверждение выхода из выпуска карты. */
	var exitRequested = false

	/** Экран загрузки данных (основная тема). */
	lateinit var loadView: View

	/** Экран загрузки данных (синяя тема). */
	lateinit var loadViewBlue: View

	/** Дочерний фрагмент с информацией о выпуске карты. */
	var infoFragment: CardIssuePayFragment? = null

	/** Shared ViewModel для передачи параметров выпуска между экранами. */
	val viewModel: Lazy<SharedVirtualCardIssueViewModel> = activityViewModels()

	/**
	 * Переходит на начальный экран приложения.
	 */
	private fun navigateHome() {
		// Both branches cast the host activity, so this fragment must be hosted by the activity
		// type that matches App.isFastPayActive or a ClassCastException follows.
		if (App.isFastPayActive) {
			(activity as FastPayActivity).goToMainActivity()
		} else {
			NewMainActivity.showSplash(activity as NewMainActivity)
		}
	}

	/**
	 * Прячет экран загрузки.
	 */
	fun hideLoading() {
		/** Запускает скрытие экрана загрузки. */
		lifecycleScope.launch {
			loadView.visibility = View.GONE
			loadViewBlue.visibility = View.GONE
		}
	}

	/**
	 * Показывает экран загрузки.
	 */
	fun showLoading() {
		/** Запускает показ экрана загрузки. */
		lifecycleScope.launch {
			loadView.visibility = View.VISIBLE
			// The blue loading view is always hidden here; only the main loading view is ever
			// shown by this fragment.
			loadViewBlue.visibility = View.GONE
		}
	}

	/**
	 * Обрабатывает нажатие «Назад»: первое показывает подсказку,
	 * повторное в течение 3 секунд закрывает экран выпуска карты.
	 */
	fun handleBackPress() {
		// The first press only arms the flag and shows a hint; the second press within the window
		// leaves the screen without cancelling the operation.
		if (exitRequested) {
			/** Проверяем, подтвердил ли пользователь уход с экрана. */
			exitRequested = false
			/** Снимает подсказку со Snackbar при повторном нажатии. */
			(requireActivity() as BaseActivity).hideSnackbar()
			if (App.isFastPayActive) {
				(requireActivity() as FastPayActivity).goToVirtualCard()
			} else {
				NewMainActivity.openCardTab(
					activity = requireActivity() as NewMainActivity
				)
			}
			return
		} else {
			/** Запрашиваем подтверждение на выход из экрана. */
			exitRequested = true
			val text =
				if (viewModel.value.cardName.isEmpty()) {
					getString(R.string.snackbarCardIssuePayExit1)
				} else {
					getString(R.string.snackbarCardIssuePayExit2)
				}

			(activity as BaseActivity).showSnackbar(duration = 0, message = text)
			// The flag resets after 3000 ms, so a second back press counts as confirmation only
			// within that window; the posted callback is not removed when the screen closes.
			Handler(Looper.getMainLooper()).postDelayed(
				/** Показываем подсказку и ждем повторного нажатия в течение 3 секунд. */
				{ exitRequested = false },
				3000
			)
		}
	}

	/**
	 * Обрабатывает ошибки и выводит сообщения пользователю.
	 *
	 * @param error исключение с ошибкой.
	 */
	fun handleError(error: Exception) {
		/** Прячем экран загрузки перед отображением сообщения. */
		hideLoading()
		// checking internet connection
		val isInternetConnected = try {
			val cm = (App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)) as ConnectivityManager
			val capabilities: NetworkCapabilities? = cm.getNetworkCapabilities(cm.activeNetwork)
			// A network counts as usable only if it both claims internet and is validated; no
			// active network or no capabilities yields false.
			capabilities?.run {
				hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && hasCapability(
					NetworkCapabilities.NET_CAPABILITY_VALIDATED
				)
			} ?: false
		} catch (e: Exception) {
			Logging.log(tag = "INTERNET CHECK", msg = "EXCEPTION")
			false
		}
		// Connectivity is checked before the error type, so every error, including API ones, shows
		// only the connection message while offline.
		if (!isInternetConnected) {
			/** Если интернета нет, показываем ошибку соединения. */
			showMessage(getString(R.string.snackbarErrorConnection))
			return
		}
		if (error is APIException) {
			/** Расшифровываем код ошибки API и показываем подходящее сообщение. */
			when (error.statusCode) {
				2 -> {
					(activity as BaseActivity).showErrorSnackbar()
				}

				3 -> {
					showMessage(getString(R.string.snackbarError003))
				}

				// Codes 4 and 5 both clear the stored session and return to the start screen.
				4 -> {
					SessionStore.clearSession()
					navigateHome()
				}

				5 -> {
					SessionStore.clearSession()
					navigateHome()
				}

				7 -> {
					showMessage(getString(R.string.snackbarError007))
				}

				8 -> {
					showMessage(getString(R.string.snackbarError008))
					// Code 8 drops both cached crypto values after showing its message, so they
					// must be set up again before the next use.
					CryptoUtils.cachedValue = null
					CryptoUtils.secretKey = null
				}

				in 100..199 -> {
					(activity as BaseActivity).showSnackbar(
						duration = 0,
						message = String.format(
							getString(R.string.snackbarError1XX),
							Calendar.getInstance().also {
								// Status codes 100..199 are turned into a time offset: the code
								// minus 100 is added as minutes to now, so 130 shows the current
								// time plus 30 minutes in the 1XX message.
								it.add(Calendar.MINUTE, error.statusCode - 100)
							}
								.run {
									SimpleDateFormat(
										"dd.MM.yyyy HH:mm"
									).format(this.time)
								})
					)
				}

				500 -> {
					showMessage(getString(R.string.snackbarError500))
				}

				503 -> {
					showMessage(getString(R.string.snackbarError503))
				}

				-2 -> {
					showMessage(getString(R.string.snackbarErrorConnection))
				}

				-23 -> {
					showMessage(getString(R.string.snackbarMifareUnsupported))
				}

				else -> {
					showMessage(getString(R.string.snackbarErrorException))
				}
			}
		} else {
			/** Любое другое исключение показывает общее сообщение об ошибке. */
			showMessage(getString(R.string.snackbarErrorException))
		}

	}

	/**
	 * Скрывает кнопку "Home" в Toolbar.
	 *
	 * @param state не используется, кнопка всегда скрывается.
	 */
	fun setHomeButtonEnabled(state: Boolean) {
		// The state argument is ignored; the home button is always disabled.
		Logging.log("setToolbarHomeButton", false.toString())
		if (App.isFastPayActive) {
			(activity as FastPayActivity).showBackArrow(false)
		} else {
			(activity as NewMainActivity).setHomeAsUpEnabled(false)
		}
	}

	/**
	 * Меняет тип Toolbar (цвет и параметры).
	 *
	 * @param type тип Toolbar.
	 */
	fun setToolbarType(type: Int) {
		Logging.log("setToolbarType", type.toString())
		if (App.isFastPayActive) {
			(activity as FastPayActivity).setToolbarType(type, null)
		} else {
			(activity as NewMainActivity).setToolbarType(type, null)
		}
	}

	/**
	 * Показывает сообщение в основном Snackbar.
	 *
	 * @param text текст сообщения.
	 */
	fun showMessage(text: String) {
		(activity as BaseActivity).showSnackbar(duration = 0, message = text)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		super.onCreateView(inflater, container, savedInstanceState)
		/** Создаем корневой View и инициализируем элементы загрузки. */
		val view = inflater.inflate(R.layout.activity_transport_card, container, false)
		loadView = view.findViewById(R.id.loadView)
		loadViewBlue = view.findViewById(R.id.loadViewBlue)

		val root: View = view.findViewById(R.id.root)

		// Shared state is reset before the new operation is applied, so values from an earlier
		// issue do not leak in; without initial data the existing ViewModel state is kept.
		if (initialData != null) {
			// set initial data
			/** Перенесли стартовые данные во ViewModel SharedVirtualCardIssueViewModel. */
			with(viewModel.value) {
				this.reset()
				this.operationId = initialData.operationId
				this.setIssueOperation(initialData.issueOperation)
			}
		}

		Logging.log("TransportCard", "GoToPay")
		// Payment starts from onCreateView, so it runs again each time the view is recreated.
		lifecycleScope.launch {
			/** Переход к оплате выполняется в корутине. */
			goToPayCoroutine(this@VirtualCardIssueFragment)
		}

		setHasOptionsMenu(true)
		if (App.isFastPayActive) {
			(requireActivity() as FastPayActivity).hideLoading()
		} else {
			(requireActivity() as NewMainActivity).loadingEnd()
		}
		return view
	}

	override fun onPause() {
		/** Сбрасываем подсказку выхода, если открыт дочерний фрагмент. */
		super.onPause()
		// Errors are swallowed because the activity or child fragment may already be gone during
		// pause.
		try {
			//проверка, открыт ли дочерний фрагмент
			val isChildOpen = infoFragment?.isVisible ?: false
			if (isChildOpen) {
				exitRequested = false
				(requireActivity() as BaseActivity).hideSnackbar()
			}
		} catch (_: Exception) {
		}
	}
}
