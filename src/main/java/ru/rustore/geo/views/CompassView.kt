/*
 * Compass widget that reads a required map view id and a dark mode flag from its attributes. On
 * attach it finds that map view, takes a CompassController from the map's Koin container and hands
 * it this view plus the map's first child. On detach it releases the controller. The controller
 * then drives the view through the delegate methods, which rotate the arrow and background and
 * pick drawables for each state.
 */
package ru.rustore.geo.views

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.FrameLayout

import ru.brisarex.geo.mapssdk.compass.CompassController
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.compass.CompassViewState
import ru.brisarex.geo.mapssdk.compass.PhysicalRotationView
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.rustore.geo.R
import ru.rustore.geo.data.MapViewIdNotProvidedException

class CompassView(context: Context, attrs: AttributeSet) :
    FrameLayout(context, attrs),
    CompassViewDelegate {

    private val mapViewId: Int
    private val darkModeEnabled: Boolean

    private val arrow: PhysicalRotationView
    private val background: PhysicalRotationView

    /**
     * Holds the last angle passed to rotateBackground and is null until then, so
     * rotateArrowToBackground does nothing before the first background rotation.
     */
    private var backgroundRotation: Float? = null

    private var compassController: CompassController? = null

    init {
        inflate(context, R.layout.compass_view, this)

        val theme = context.theme
        val attributesArray = theme.obtainStyledAttributes(
            attrs,
            R.styleable.CompassView,
            0,
            0
        )

        mapViewId = attributesArray.getResourceId(
            R.styleable.CompassView_mapView,
            0
        )
        // Defaults to true when the attribute is absent, which picks the plain drawables whatever
        // the system night mode is.
        darkModeEnabled = attributesArray.getBoolean(
            R.styleable.CompassView_isDarkModeEnabled,
            true
        )
        // Recycled before the check below, so the typed array is returned even when construction
        // throws.
        attributesArray.recycle()

        // getResourceId returns 0 when mapView is missing, so the attribute is mandatory.
        if (mapViewId == 0) throw MapViewIdNotProvidedException("CompassView")

        arrow = findViewById(R.id.arrow)
        background = findViewById(R.id.background)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Searches from the root of the window's hierarchy, so the map view may sit anywhere in
        // it.
        val mapView = rootView.findViewById<MapView>(mapViewId)
        val compass = mapView.koinHolder.getKoin().get<CompassController>()
        compassController = compass

        // The map view's first child is cast to the delegate and given to the controller together
        // with this compass.
        val pinchHandlingLayer = mapView.getChildAt(0) as MapViewDelegate
        compassController?.initialize(this, pinchHandlingLayer)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The controller is released before the reference is cleared, and a later attach fetches
        // one again.
        compassController?.release()
        compassController = null
    }

    override fun rotateArrow(angle: Float) {
        arrow.rotationUpdate(angle, true)
    }

    override fun rotateArrowToBackground() {
        backgroundRotation?.let { rotateArrow(it) }
    }

    override fun rotateBackground(angle: Float) {
        backgroundRotation = angle
        background.rotationUpdate(angle, true)
    }

    override fun setState(state: CompassViewState) {
        // When the flag is true, the plain drawables are used in every state. Only when it is
        // false does system night mode switch to the _default set.
        when (darkModeEnabled) {
            true -> {
                // Only Blue gets the blue images, and every other state uses the black ones.
                when (state) {
                    CompassViewState.Blue -> {
                        arrow.setImageResource(R.drawable.ic_comp_arrow_blue)
                        background.setImageResource(R.drawable.ic_compass_background_blue)
                    }
                    else -> {
                        arrow.setImageResource(R.drawable.ic_comp_arrow_black)
                        background.setImageResource(R.drawable.ic_compass_background_black)
                    }
                }
            }
            false -> {
                // System night mode is on
                if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    when (state) {
                        CompassViewState.Blue -> {
                            arrow.setImageResource(R.drawable.ic_comp_arrow_blue_default)
                            background.setImageResource(R.drawable.ic_compass_background_blue_default)
                        }
                        else -> {
                            arrow.setImageResource(R.drawable.ic_comp_arrow_black_default)
                            background.setImageResource(R.drawable.ic_compass_background_black_default)
                        }
                    }
                    // This is set only in this branch; the day branch below leaves the view's
                    // background as it was.
                    background.setBackgroundResource(R.drawable.ic_transparent_oval_default)
                } else {
                    when (state) {
                        CompassViewState.Blue -> {
                            arrow.setImageResource(R.drawable.ic_comp_arrow_blue)
                            background.setImageResource(R.drawable.ic_compass_background_blue)
                        }
                        else -> {
                            arrow.setImageResource(R.drawable.ic_comp_arrow_black)
                            background.setImageResource(R.drawable.ic_compass_background_black)
                        }
                    }
                }
            }
        }
    }
}
