/*
 * Shows a swipeable list of devices and lets the user remove one after a confirmation dialog.
 * onCreateView inflates the layout, wires the adapter, swipe helper and click handler, then
 * subscribes to the view model's apps, error and loading data. The observers use
 * viewLifecycleOwner, so they stop when the view is destroyed rather than when the fragment is.
 * Errors become long toasts whose text depends on the exception type, and the loading state is
 * forwarded to the parent profile fragment.
 */
package app.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.DeviceAdapter
import app.error.APIException
import app.swipe.SwipeTouchCallback
import app.util.MessageDialog
import ru.cyvezo.transport.fragment.DeviceListFragmentViewModel
import ru.ps55.omka.R

class DeviceListFragment : InjectedFragment() {
    val viewModel: DeviceListFragmentViewModel by viewModels()
    private lateinit var recyclerView: RecyclerView
    lateinit var adapter: DeviceAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_device_list, container, false)

        adapter = DeviceAdapter(requireContext())
        recyclerView = view.findViewById(R.id.deviceList)
        recyclerView.layoutManager =
            LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        // The swipe callback receives the same adapter instance that backs the list, so swipes act
        // on the rows shown here.
        val callback = SwipeTouchCallback(adapter, requireContext())

        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerView)


        // The message template gets vendor and model joined by a space; only the positive button
        // asks the view model to remove the app, and the negative button just closes the dialog.
        adapter.onItemClick = { app ->

            val builder = MessageDialog(requireContext(), 10)
            builder.setCancelable(true)
            builder.setMessage(getString(R.string.appDialog_message).format(app.vendor + " " + app.model))
            builder.setPositiveButton(getString(R.string.appDialog_positive), { _, _ ->

                viewModel.removeApp(app)

            }, null)
            builder.setNegativeButton(getString(R.string.appDialog_negative), { dialog: DialogInterface?, _ ->
                dialog?.dismiss()
            }, null)
            builder.show()
        }

        viewModel.apps.observe(viewLifecycleOwner, ProfileObserver4(this, 0))

        // If the error value or its exception is null, ex is null and the else branch runs,
        // showing the generic message followed by "null".
        viewModel.error.observe(viewLifecycleOwner) { e ->

            when (val ex = e?.exception) {

                is APIException -> {
                    Toast.makeText(
                        context,  "Ошибка ${ex.statusCode}",
                        Toast.LENGTH_LONG
                    ).show()

                }
                is retrofit2.HttpException -> {


                    Toast.makeText(
                        context,  "Ошибка сети ${ex.code()} ${ex.message()}",
                        Toast.LENGTH_LONG
                    ).show()
                }
                is java.io.IOException -> {


                    Toast.makeText(
                        context, "${ex.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
                else -> {


                    Toast.makeText(
                        context,  "Произошла ошибка ${e?.exception}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }



        // The parent must be a ProfileFragment: requireParentFragment throws when there is no
        // parent, and the cast throws ClassCastException for any other parent type.
        viewModel.loading.observe(viewLifecycleOwner) {
            (requireParentFragment() as app.ui2.ProfileFragment).run { if (it) loadingStart() else loadingEnd() }
        }

        setHasOptionsMenu(true)

        return view
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
