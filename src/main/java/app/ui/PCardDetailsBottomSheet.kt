/*
 * Shows a bottom sheet with a card holder's details: an optional photo decoded from Base64 with
 * rounded corners, a name built from three labelled fields, and a list of the other fields built
 * as TextViews at runtime. onCreateView reads only detail and photoBase64. Both onAttach overloads
 * first create the Hilt context wrapper and then call injectOnce. getContext and
 * onGetLayoutInflater hand out that wrapped context instead of the base one.
 */
package app.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import app.coroutines.CoroutineUtils
import app.prefs.CryptoUtils2
import app.prefs.Logging as Logger
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.android.internal.managers.ViewComponentManager.FragmentContextWrapper
import ru.cyvezo.transport.App
import ru.cyvezo.transport.virtualcard.PCardInfoDetail
import ru.cyvezo.transport.virtualcard.PCardInfoField
import ru.ps55.omka.R

/**
 * layoutId and true go to BaseFragment3's constructor, but the view is inflated from
 * personal_details_bottom_sheet in onCreateView.
 */
class PCardDetailsBottomSheet (
    vid: String,
    number: String,
    private val detail: PCardInfoDetail,
    private val photoBase64: String?,
    layoutId: Int
) : BaseFragment3 (layoutId, true) {

    /**
     * Created on demand by ensureContextWrapper. Once set it stays the same instance and is what
     * getContext returns.
     */
    private var contextWrapper: FragmentContextWrapper? = null

    /**
     * Set from Hilt's FragmentGetContextFix flag when the wrapper is first built. While it is
     * false, getContext returns null once the base context is gone.
     */
    private var hiltContextReady: Boolean = false

    /**
     * Both onAttach overloads call injectOnce(), so this flag keeps injection to a single run per
     * instance.
     */
    private var injected: Boolean = false

    /**
     * Builds the wrapper only on the first call, so repeated attach or getContext calls reuse one
     * instance.
     */
    private fun ensureContextWrapper() {
        if (contextWrapper == null) {
            contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this) as FragmentContextWrapper
            hiltContextReady = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }


    /**
     * The flag is set before the call, so the body runs at most once per instance, even if the
     * call throws.
     */
    override fun injectOnce() {
        if (!injected) {
            injected = true
            (generatedComponent() as Destroyable).stop2()
        }
    }

    /**
     * Returns null only when the base context is null and the flag is false. Otherwise it returns
     * the wrapper, building it first if needed.
     */
    override fun getContext(): Context? {
        if (super.getContext() == null && !hiltContextReady) {
            return null
        }
        ensureContextWrapper()
        return contextWrapper
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The wrapper is created before injectOnce runs.
        ensureContextWrapper()
        injectOnce()
    }

    @SuppressLint("MissingInflatedId")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // super.onCreateView's result is discarded; this separately inflated view is returned and
        // supplies root.
        val view = inflater.inflate(R.layout.personal_details_bottom_sheet, container, false)
        root = view.findViewById(R.id.drawerBottomSheetRoot)
        //фотка
        Logger.log(TAG, "start create", false)
        Logger.log(TAG, "photo start", false)
        val photo = view.findViewById<ImageView>(R.id.photo)
        val bytes = photoBase64?.let { CryptoUtils2.decodeBase64(it) }
        // A null or empty decoded array hides the photo, and the name padding and divider checks
        // below read that gone state.
        if (bytes != null && bytes.isNotEmpty()) {
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bmp != null) {
                // Rounds the corners with a 15dp radius on both axes.
                val rounded = CoroutineUtils.roundCornersXY(bmp, app.util.AppHelpers.dp(15), app.util.AppHelpers.dp(15))
                photo.setImageBitmap(rounded)
            }
        } else {
            photo.isGone = true
        }
        // имя
        Logger.log(TAG, "name start", false)
        val name = view.findViewById<TextView>(R.id.name)
        // name_first feeds second, name_middle feeds middle and name_last feeds first; a missing
        // label becomes an empty string.
        val second = detail.fields.firstOrNull { it.label == "name_first" }?.value ?: ""
        val middle = detail.fields.firstOrNull { it.label == "name_middle" }?.value ?: ""
        val first = detail.fields.firstOrNull { it.label == "name_last" }?.value ?: ""
        if (second.isEmpty() && middle.isEmpty() && first.isEmpty()) {
            name.isGone = true
        } else {
            // With all three set (name_last L, name_first F, name_middle M) the text is "L F" with
            // M on the next line. With only L and M it is "L M" on one line.
            name.text = if (first.isNotEmpty() && second.isNotEmpty() && middle.isNotEmpty()) {
                "$first $second".plus("\n").plus(middle)
            } else {
                first.plus(if (first.isNotEmpty()) " " else "")
                    .plus(second).plus(if (second.isNotEmpty()) " " else "")
                    .plus(middle)
            }
            // Without a photo the name gets 15dp of top padding.
            if (photo.isGone)
                name.setPadding(0, app.util.AppHelpers.dp(15), 0, 0)
        }
        val dividerName = view.findViewById<View>(R.id.dividerName)
        val infoGroupList = view.findViewById<LinearLayout>(R.id.infoGroupList)
        // Hides the divider only when both the photo and the name are hidden.
        if (photo.isGone && name.isGone) {
            dividerName.isGone = true
        }
        Logger.log(TAG, "fields start", false)
        //все остальные поля
        val fields: List<PCardInfoField> = detail.fields.filter { it.label != "photo" && it.label != "name_first" && it.label != "name_middle" && it.label != "name_last"}
        if (fields.isEmpty()) {
            // Makes the divider invisible while it keeps its space, and hides the empty list.
            dividerName.isInvisible = true
            infoGroupList.isGone = true
        } else {
            // For three fields the list gets label, value, divider, label, value, divider, label,
            // value, so no divider follows the last entry.
            fields.forEachIndexed { index, pCardInfoField ->
                Logger.log(TAG, "field: $pCardInfoField", false)
                val nameField = TextView(activity)
                // getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
                // scaling it twice.
                nameField.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.dimen_15sp))
                nameField.setTextColor(Color.parseColor("#AAAAAA"))
                nameField.typeface = ResourcesCompat.getFont(App.getAppContext(), R.font.opensans_regular)
                nameField.text = pCardInfoField.name

                val infoField = TextView(activity)
                infoField.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.dimen_18sp))
                infoField.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.textTitleColor))
                infoField.typeface = ResourcesCompat.getFont(App.getAppContext(), R.font.opensans_semibold)
                infoField.text = pCardInfoField.value
                // Only the last value gets 10dp of bottom padding.
                if (index == fields.lastIndex) {
                    infoField.setPadding(0, 0, 0, app.util.AppHelpers.dp(10))
                }

                // A 1dp-tall full-width view with 10dp margins above and below. It is built on
                // every pass but added only between entries.
                val divider = View(activity)
                divider.background  = ContextCompat.getDrawable(App.getAppContext(), R.drawable.shadow)
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    app.util.AppHelpers.dp(1)
                )
                lp.topMargin = app.util.AppHelpers.dp(10)
                lp.bottomMargin = app.util.AppHelpers.dp(10)
                divider.layoutParams = lp

                infoGroupList.addView(nameField)
                infoGroupList.addView(infoField)
                if (index != fields.lastIndex) {
                    infoGroupList.addView(divider)
                }
            }
        }
        Logger.log(TAG, "fields end", false)
        return view
    }

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        // Clones the inflater with a Hilt wrapper so that views inflated through it get the
        // fragment's wrapped context.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this))
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // the fragment must not be re-attached to a different activity
        val wrapper = contextWrapper
        // Passes when no wrapper exists yet or the wrapper's activity is this one; otherwise
        // checkState throws with the message below.
        dagger.hilt.internal.Preconditions.checkState(
            wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity,
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
        )
        ensureContextWrapper()
        injectOnce()
    }


    companion object {
        private const val TAG = "PCardDetailsBottom"
    }
}
