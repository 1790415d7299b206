/*
 * Adds plus and minus zoom buttons that forward clicks to a ZoomController bound to a map view
 * named by the mapView layout attribute. The constructor inflates the buttons' layout and reads
 * the attributes. onFinishInflate wires the buttons, onAttachedToWindow fetches and initializes
 * the controller, and onDetachedFromWindow releases it. The controller in turn calls disablePlus
 * and disableMinus through the ZoomViewDelegate interface to enable or disable each button.
 */
package ru.rustore.geo.views

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageButton
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.zoom.ZoomController
import ru.brisarex.geo.mapssdk.zoom.ZoomViewDelegate
import ru.rustore.geo.R
import ru.rustore.geo.data.MapViewIdNotProvidedException

class ZoomView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), ZoomViewDelegate {

    private val mapViewId: Int
    private val darkModeEnabled: Boolean

    private var controller: ZoomController? = null
    private var plusButton: View? = null
    private var minusButton: View? = null

    init {
        inflate(context, R.layout.zoom_view, this)

        val typedAttributes = context.theme.obtainStyledAttributes(attrs, R.styleable.ZoomView, 0, 0)
        // 0 is the fallback when the mapView attribute is absent, and the check below turns that
        // into an exception at construction.
        mapViewId = typedAttributes.getResourceId(R.styleable.ZoomView_mapView, 0)
        // Defaults to true, so the default drawables are swapped in only when a layout sets this
        // to false.
        darkModeEnabled = typedAttributes.getBoolean(R.styleable.ZoomView_isDarkModeEnabled, true)
        typedAttributes.recycle()

        if (mapViewId == 0) throw MapViewIdNotProvidedException("ZoomView")
    }

    override fun disablePlus(disable: Boolean) {
        plusButton?.isEnabled = !disable
    }

    override fun disableMinus(disabled: Boolean) {
        minusButton?.isEnabled = !disabled
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Looked up from the root view because the map need not be a child of this view; the cast
        // fails if the id names anything other than a MapView.
        val mapView = rootView.findViewById<ViewGroup>(mapViewId) as MapView
        controller = mapView.koinHolder.getKoin().get<ZoomController>()
        // This view becomes the controller's delegate, and the map's first child must implement
        // MapViewDelegate or the cast throws.
        controller?.initialize(this, mapView.getChildAt(0) as MapViewDelegate)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        controller?.release()
        // Clearing the reference turns later button clicks into no-ops until the view is attached
        // again.
        controller = null
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        plusButton = findViewById<View>(R.id.plus)
            .apply {
                setOnClickListener { controller?.onPlusButton() }
                // Only when the layout disables dark mode and the system is in night mode do the
                // buttons get the default drawables; the cast assumes the plus view is an
                // AppCompatImageButton.
                if (!darkModeEnabled && resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    setBackgroundResource(R.drawable.ic_background_plus_default)
                    (this as AppCompatImageButton).setImageResource(R.drawable.ic_plus_selector_default)
                }
            }

        minusButton = findViewById<View>(R.id.minus)
            .apply {
                setOnClickListener { controller?.onMinusButton() }
                if (!darkModeEnabled && resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    setBackgroundResource(R.drawable.ic_background_minus_default)
                    (this as AppCompatImageButton).setImageResource(R.drawable.ic_minus_selector_default)
                }
            }
    }
}
