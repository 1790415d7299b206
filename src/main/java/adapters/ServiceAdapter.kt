/*
 * Supplies service rows to a list-style view through BaseAdapter. Services with no URL are dimmed.
 * The icon comes from an entry of the services string array, chosen by the service's icon index
 * and resolved by name to a drawable, with a default icon whenever that lookup fails. Each row tap
 * passes its ServiceItem to onServiceSelected.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.ps55.omka.R

class ServiceAdapter(

    private val services: List<ServiceItem>

) : BaseAdapter() {
    var onServiceSelected: ((ServiceItem) -> Unit)? = null
    override fun getCount(): Int {
        return services.size
    }

    override fun getItem(position: Int): Any {
        return services[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled convertView is filled again, so the row shows this position's service.
        val view = convertView ?: LayoutInflater.from(parent!!.context)
            .inflate(R.layout.service_item, parent, false)
        val service = services[position]

        // A null or empty URL dims the row to half opacity. Both branches set alpha, since a
        // reused view keeps the value from its previous row.
        if (service.url.isNullOrEmpty()) {
            view.alpha = 0.5f
        } else {
            view.alpha = 1f
        }

        view.findViewById<TextView>(R.id.serviceName).text = service.name

        // For example, icon 2 picks the third array entry. An index outside the array throws, and
        // the catch below falls back to the default icon.
        try {
            val drawableName = App.context.resources
                .getStringArray(R.array.services)[service.icon]
            var resourceId = App.context.resources.getIdentifier(
                drawableName,
                "drawable",
                App.context.packageName
            )

            // getIdentifier returns 0 when no drawable has that name, so the default icon is used.
            if (resourceId == 0) {
                resourceId = R.drawable.ic_service_default
                view.findViewById<ImageView>(R.id.serviceIcon).setImageResource(resourceId)
            } else {
                view.findViewById<ImageView>(R.id.serviceIcon).setImageResource(resourceId)
            }
        } catch (e: Exception) {
            view
                .findViewById<ImageView>(R.id.serviceIcon)
                .setImageResource(R.drawable.ic_service_default)
        }

        // The listener is replaced on every call, so a reused view reports the service it now
        // shows.
        view.setOnClickListener {
            onServiceSelected?.invoke(service)
        }

        return view
    }
}
