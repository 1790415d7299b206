/*
 * Shows a current-location button whose icon and clicks are driven by a MyLocationBtnController
 * from the Koin scope of a linked MapView. The required mapView attribute names that view; on
 * attach the button finds it in its root, takes its first child as the map delegate and
 * initializes the controller with both, and on detach releases the controller. The controller
 * switches icons through the delegate methods, each choosing a standard or dark-mode drawable.
 */
package ru.rustore.geo.views

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton
import org.koin.core.component.get
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnController
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnDelegate
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.rustore.geo.R
import ru.rustore.geo.data.MapViewIdNotProvidedException

/**
 * Кнопка текущего местоположения, управляемая [MyLocationBtnController]
 */
class MyLocationButton : AppCompatImageButton, MyLocationBtnDelegate {

    var controller: MyLocationBtnController? = null
    /**
     * Each pair holds the standard drawable first and the dark-mode drawable second, in the order
     * selectImageRes takes them.
     */
    var activeImageRes = R.drawable.ic_my_position_blue_default to R.drawable.ic_my_position_blue
    var notActiveImageRes = R.drawable.ic_my_position_gray_default to R.drawable.ic_my_position_gray
    var freeImageRes = R.drawable.ic_my_position_black_default to R.drawable.ic_my_position_black
    private var inProgress = false

    private val mapViewId: Int
    private val darkModeEnabled: Boolean

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        val ta = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.CurrentLocationView,
            0, 0
        )
        mapViewId = ta.getResourceId(R.styleable.CurrentLocationView_mapView, 0)
        // Assigned before setNotActive below, because selectImageRes reads it.
        darkModeEnabled = ta.getBoolean(R.styleable.CurrentLocationView_isDarkModeEnabled, true)
        ta.recycle()
        // Zero means the mapView attribute was not set.
        if (mapViewId == 0) throw MapViewIdNotProvidedException("CurrentLocationView")

        setNotActive()
        setBackgroundResource(
            selectImageRes(
                R.drawable.ic_transparent_oval_default,
                R.drawable.ic_transparent_oval
            )
        )
        scaleType = ImageView.ScaleType.CENTER

        val params = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        elevation = resources.getDimension(R.dimen.view_elevation)
        layoutParams = params
        setOnClickListener { controller?.onClick() }
    }

    /**
     * With isDarkModeEnabled true (the default) the dark-mode drawable is always chosen; with it
     * false the standard drawable is chosen only when system night mode is on.
     */
    private fun selectImageRes(standardResId: Int, darkModeResId: Int): Int {
        return when {
            darkModeEnabled -> darkModeResId
            else -> when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> standardResId
                else -> darkModeResId
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The referenced view must exist, be a MapView and have a MapViewDelegate as its first
        // child, otherwise this throws.
        val mapView: ViewGroup = rootView.findViewById(mapViewId)
        val mapViewDelegate = (mapView.getChildAt(0) as MapViewDelegate)
        (mapView as MapView).koinHolder.get<MyLocationBtnController>().also {
            controller = it
        }.initialize(this, mapViewDelegate)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Nulling the controller makes later clicks do nothing.
        controller?.release()
        controller = null
    }

    /**
     * Ignores the measure specs and always reports the fixed button_width by button_height size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resources.getDimensionPixelSize(R.dimen.button_width)
        val height = resources.getDimensionPixelSize(R.dimen.button_height)
        setMeasuredDimension(width, height)
    }

    override fun setActive() {
        setImageResource(selectImageRes(activeImageRes.first, activeImageRes.second))
    }

    override fun setFree() {
        setImageResource(selectImageRes(freeImageRes.first, freeImageRes.second))
    }

    override fun isInProgress() = inProgress

    override fun setInProgress(bool: Boolean) {
        // Only true changes the icon, to the free drawable; false just clears the flag.
        if (bool) setImageResource(selectImageRes(freeImageRes.first, freeImageRes.second))
        inProgress = bool
    }

    override fun setNotActive() {
        setImageResource(selectImageRes(notActiveImageRes.first, notActiveImageRes.second))
    }
}
