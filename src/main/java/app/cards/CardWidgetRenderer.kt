/*
 * Builds RemoteViews for the home-screen card widgets and pushes them to AppWidgetManager under a
 * given widget id. Two layouts are used. card_widget is switched by showCard and showAddCardButton
 * between the card face and a select-card prompt. card_widget_shortcut is filled by
 * showCardShortcut, or by showShortcutSelectPrompt before a card is chosen. Each show method
 * starts from a fresh RemoteViews, sets text, images, visibility and a click PendingIntent keyed
 * by the widget id, then ends with updateAppWidget.
 */
package app.cards

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import app.util.AppHelpers
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import app.coroutines.CoroutineUtils
import app.prefs.Logging
import java.util.regex.Pattern
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity
import ru.cyvezo.transport.activity.FastPayActivity
import ru.ps55.omka.R

object CardWidgetRenderer {
    /**
     * Layers a solid rectangle of the parsed color under the widget_icon_holder drawable. All
     * radii are 0, so any rounding happens later on the rasterized bitmap. Color.parseColor throws
     * IllegalArgumentException for a string it can't parse, and showCardShortcut calls this
     * outside its try.
     */
    fun makeColorDrawable(context: Context, color: String): LayerDrawable {
        val radius = 0f
        val drawable = ShapeDrawable(RoundRectShape(floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius), null, null))
        drawable.paint.color = Color.parseColor(color)

        val drawables: Array<Drawable> = arrayOf(
            drawable,
            ContextCompat.getDrawable(App.context, App.context.resources.getIdentifier("widget_icon_holder", "drawable", context.packageName))!!
        )
        return LayerDrawable(drawables)
    }

    fun showCardShortcut(context:Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, shortcut: String?, cardNumber: String, cardColor: String) {
        val views = RemoteViews(context.packageName, R.layout.card_widget_shortcut)

        // "..." matches any three characters, so replaceAll("$0 ") puts a space after every full
        // group of three: "1234567" becomes "123 456 7", and "123456" becomes "123 456 " with a
        // trailing space.
        val pattern = Pattern.compile("...")
        val matcher = pattern.matcher(cardNumber)
        val cardNumberFormatted: String = matcher.replaceAll("$0 ")

        views.setTextViewText(R.id.number, cardNumberFormatted);

        val ld = makeColorDrawable(context, cardColor)

        // Rasterizes the swatch and rounds its corners by dp(16). Before Android 12 (S) the bitmap
        // is set directly; from S on it is wrapped as an adaptive-bitmap icon.
        try {
            val colorImageBitmap = AppHelpers.bitmap(ld)
            val roundBitmap = CoroutineUtils.roundCornersXY(colorImageBitmap, AppHelpers.dp(16), AppHelpers.dp(16))
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                views.setImageViewBitmap(R.id.colorImage, roundBitmap)
            } else {
                val icon = IconCompat.createWithAdaptiveBitmap(roundBitmap!!)
                views.setImageViewIcon(
                    R.id.colorImage,
                    icon.toIcon(
                        context
                    )
                )
            }
        } catch (e:Exception) {
            val colorBitmap = AppHelpers.bitmap(ld)
            val icon = IconCompat.createWithAdaptiveBitmap(colorBitmap)
            views.setImageViewIcon(
                R.id.colorImage,
                icon.toIcon(
                    context
                )
            )
        }

        views.setImageViewResource(R.id.logo, R.drawable.logo_widget)

        val nfcIntent = Intent(App.context, FastPayActivity::class.java)
        nfcIntent.setPackage(App.context.packageName)
        nfcIntent.putExtra("shortcut", shortcut)
        nfcIntent.action = Intent.ACTION_VIEW
        // Using appWidgetId as the request code keeps one PendingIntent per widget. Because extras
        // alone don't make intents distinct, FLAG_UPDATE_CURRENT is what replaces the shortcut
        // extra of an existing matching PendingIntent.
        views.setOnClickPendingIntent(
            R.id.frameClicker, PendingIntent.getActivity(
                App.context,
                appWidgetId,
                nfcIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Fills the shortcut layout as a placeholder: grey swatch, select-card text and
     * black-and-white logo, with the same rounding and fallback steps as showCardShortcut.
     */
    fun showShortcutSelectPrompt(context:Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.card_widget_shortcut)

        views.setTextViewText(R.id.number, context.getString(R.string.widgetShortcutSelectCardText));

        val ld = makeColorDrawable(context, "#BBBBBB")

        try {
            val colorImageBitmap = AppHelpers.bitmap(ld)
            val roundBitmap = CoroutineUtils.roundCornersXY(colorImageBitmap, AppHelpers.dp(16), AppHelpers.dp(16))
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                views.setImageViewBitmap(R.id.colorImage, roundBitmap)
            } else {
                val icon = IconCompat.createWithAdaptiveBitmap(roundBitmap!!)
                views.setImageViewIcon(
                    R.id.colorImage,
                    icon.toIcon(
                        context
                    )
                )
            }
        } catch (e:Exception) {
            val colorBitmap = AppHelpers.bitmap(ld)
            val icon = IconCompat.createWithAdaptiveBitmap(colorBitmap)
            views.setImageViewIcon(
                R.id.colorImage,
                icon.toIcon(
                    context
                )
            )
        }

        views.setImageViewResource(R.id.logo, R.drawable.logo_widget_bw)

        // Tapping opens the shortcut configuration screen for this widget id, kept out of recents.
        // Without FLAG_UPDATE_CURRENT an existing match keeps its extras, which only hold this
        // same widget id.
        val nfcIntent = Intent(App.context, CardWidgetShortcutConfigureActivity::class.java)
        nfcIntent.setPackage(App.context.packageName)
        nfcIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        nfcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        views.setOnClickPendingIntent(
            R.id.frameClicker, PendingIntent.getActivity(
                App.context,
                appWidgetId,
                nfcIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
        )

        appWidgetManager.updateAppWidget(appWidgetId, views)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Shows the card block and hides the select-card block and preview-only views, so the result
     * depends only on what this call sets.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    fun showCard(context:Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, shortcut: String?, cardNumber: String, name: String?, cardColor: String, sectorName: String, sectorState: String) {
        Logging.log("widget_onReceive", "updateAppWidget card start $appWidgetId", false)
        val views = RemoteViews(context.packageName, R.layout.card_widget)
        views.setViewVisibility(R.id.card, View.VISIBLE)
        views.setViewVisibility(R.id.selectCard, View.GONE)

        views.setViewVisibility(R.id.state_description_preview, View.GONE)
        views.setViewVisibility(R.id.previewName, View.GONE)

        val pattern = Pattern.compile("...")
        val matcher = pattern.matcher(cardNumber)
        val cardNumberFormatted: String = matcher.replaceAll("$0 ")

        views.setTextViewText(R.id.number, cardNumberFormatted);
        views.setTextViewText(R.id.name, name);
        // An empty sectorName hides the sector view instead of showing blank text.
        if (sectorName.isEmpty()) {
            views.setViewVisibility(R.id.sector, View.GONE)
        } else {
            views.setViewVisibility(R.id.sector, View.VISIBLE)
            views.setTextViewText(R.id.sector, sectorName);
        }
        views.setTextViewText(R.id.state_description, sectorState);
        // The header is made transparent so the rounded color bitmap in headerColor shows through;
        // the catch branch paints the header itself instead.
        views.setInt(
            R.id.header,
            "setBackgroundColor",
            Color.parseColor("#00000000")
        )


        val nfcIntent = Intent(App.context, FastPayActivity::class.java)
        nfcIntent.setPackage(App.context.packageName)
        nfcIntent.putExtra("shortcut", shortcut)
        nfcIntent.action = Intent.ACTION_VIEW
        // Same click target and flags as showCardShortcut: the widget id keys the PendingIntent
        // and FLAG_UPDATE_CURRENT refreshes its shortcut extra.
        views.setOnClickPendingIntent(
            R.id.frameClicker, PendingIntent.getActivity(
                App.context,
                appWidgetId,
                nfcIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )

        try {
            // The rounded ornament's size sets the size of the color fill, so both layers line up.
            var ld = context.getDrawable(R.drawable.img_card_ornament_mini)
            val ornament = CoroutineUtils.roundCornersXY(AppHelpers.bitmap(ld!!), AppHelpers.dp(16), AppHelpers.dp(16))!!

            // Заливка цветом карты размером с орнамент
            val width = ornament.width
            val height = ornament.height
            val color = Color.parseColor(cardColor)
            val colorBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(colorBitmap)
            val paint = Paint()
            paint.color = color
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

            val colorImageBitmap = colorBitmap
            // The fill gets the same dp(16) rounding; for example, a 300×120 ornament gives a
            // 300×120 fill with matching corners.
            val roundBitmap = CoroutineUtils.roundCornersXY(colorImageBitmap, AppHelpers.dp(16), AppHelpers.dp(16))
            views.setImageViewBitmap(R.id.headerColor, roundBitmap)

            views.setViewVisibility(R.id.headerColor, View.VISIBLE)
            views.setImageViewBitmap(R.id.ornament, ornament)
        } catch (e:Exception) {
            views.setViewVisibility(R.id.headerColor, View.GONE)
            views.setInt(
                R.id.header,
                "setBackgroundColor",
                Color.parseColor(cardColor)
            )
            views.setImageViewResource(R.id.ornament, R.drawable.img_card_ornament_mini)
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
        Logging.log("widget_onReceive", "updateAppWidget card ok", false)
    }

    /**
     * Puts card_widget into its select-card state, where the plus prompt opens
     * CardWidgetConfigureActivity for this widget id.
     */
    fun showAddCardButton(context:Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        Logging.log("widget_onReceive", "updateAppWidget plus start $appWidgetId", false)
        val views = RemoteViews(context.packageName, R.layout.card_widget)
        views.setViewVisibility(R.id.selectCard, View.VISIBLE)
        views.setViewVisibility(R.id.card, View.GONE)
        views.setTextViewText(R.id.plusText, context.getString(R.string.widgetSelectCardText))

        Logging.log("widget_onReceive", "createIntent $appWidgetId", false)
        val intent = Intent(App.context, CardWidgetConfigureActivity::class.java)
        intent.setPackage(App.context.packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // The widget id is both extra and request code, so each widget gets its own PendingIntent
        // and the extra never differs for a given id.
        val pending = PendingIntent.getActivity(
            App.context, appWidgetId, intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.configClicker, pending)

        appWidgetManager.updateAppWidget(appWidgetId, views)
        Logging.log("widget_onReceive", "updateAppWidget plus ok", false)
    }
}
