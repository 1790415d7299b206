/*
 * Handles incoming Firebase push messages and token refreshes. onMessageReceived reads the
 * optional "nid", "oid" and "number" data fields and asks a current main activity to refresh its
 * news indicator when a news id arrives. For a notification payload it either passes an order
 * update to the visible main screen or posts a system notification through showNotification. That
 * notification opens NewMainActivity with the same fields as extras.
 */
package ru.cyvezo.transport.utils

import app.ui2.UpdateNotificationIconContinuation
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.prefs.Logging
import app.prefs.SessionStore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch
import java.util.Date
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = "MyFirebaseMsgService"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        App.state
        super.onMessageReceived(remoteMessage)
        try {
            // Absent or empty fields leave null ids and an empty order number, which
            // showNotification then leaves out of the intent.
            var newsId:Int? = null

            var orderId:Int? = null

            var orderNumber = ""

            if (remoteMessage.data.containsKey("nid") && !remoteMessage.data["nid"].isNullOrEmpty())
            {
                Logging.logger.log(TAG, "Message Data Body: " + remoteMessage.data["nid"],false)
                // A non-numeric "nid" throws here, and the outer catch then drops the whole
                // message, notification included.
                newsId = remoteMessage.data["nid"]!!.toInt()

                //Нужно для того чтобы быстро обновить счетчик новостей на активити
                val currentAct = App.currentActivity
                if(currentAct is NewMainActivity) {
                    // Copied into a val so the coroutine captures a non-null Int.
                    val nid: Int = newsId
                    currentAct.lifecycleScope.launch {
                        UpdateNotificationIconContinuation(currentAct, nid)()
                    }
                }
            }

            if (remoteMessage.data.containsKey("oid") && !remoteMessage.data["oid"].isNullOrEmpty())
            {
                Logging.logger.log(TAG, "Message Data Body: " + remoteMessage.data["oid"],false)
                orderId = remoteMessage.data["oid"]!!.toInt()
            }

            if (remoteMessage.data.containsKey("number") && !remoteMessage.data["number"].isNullOrEmpty())
            {
                Logging.logger.log(TAG, "Message Data Body: " + remoteMessage.data["number"],false)
                orderNumber = remoteMessage.data["number"]!!
            }



            // Check if message contains a notification payload.
            remoteMessage.notification?.let {
                // An order message stays in-app only when NewMainActivity is in the foreground and
                // either its home fragment or its NFC card screen is visible. In that case
                // return@let skips the system notification. Every other case, including messages
                // without an order number, falls through to showNotification.
                Logging.logger.log(TAG, "Message Notification Body: ${it.body}",false)

                //Для случая когда мы на главном экране
                // и получили уведомление о заказе
                if((App.currentActivity != null) && (orderNumber.isNotEmpty())) {
                    if((App.currentActivity is NewMainActivity) && (App.isInForeground)){
                        val currentAct = App.currentActivity as NewMainActivity
                        val homeFragm = currentAct.homeFragment
                        if((homeFragm != null) && (homeFragm.isVisible)){
                            //Soft update
                            (App.currentActivity as NewMainActivity).showWaitingOperationNotification(orderNumber, orderId)
                            return@let
                        }
                        if((App.currentActivity as NewMainActivity).isNfcCardScreenVisible()){
                            (App.currentActivity as NewMainActivity).showWaitingOperationNotification(orderNumber, orderId)
                            return@let
                        }
                    }
                }
                //Hard update
                showNotification(body = it.body.orEmpty(), title = it.title.orEmpty(), nid = newsId, oid = orderId, orderNumber = orderNumber)
            }
        }
        catch (_: Exception){}
    }

    /**
     * Each refreshed token goes to SessionStore.pushToken, and errors are swallowed.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        try {
            App.state
            Logging.logger.log("SET_PUSH_TOKEN", token,false)
            SessionStore.pushToken = token
        }
        catch (e: Exception) {}
    }

    fun showNotification(body: String, title: String, nid:Int?, oid:Int?, orderNumber:String) {
        // Seconds since the epoch, modulo Int.MAX_VALUE, serve as both request code and
        // notification id. For example, 1,700,000,000,500 ms gives 1,700,000,000. Two
        // notifications in the same second share an id, so the later one replaces the earlier.
        val code = (Date().getTime() / 1000L % Integer.MAX_VALUE).toInt()

        val intent = Intent(this, NewMainActivity::class.java)

        if(nid != null) {
            intent.putExtra("nid", nid)
        }

        if(oid != null) {
            intent.putExtra("oid", oid)
        }

        if(orderNumber.isNotEmpty()) {
            intent.putExtra("number", orderNumber)
        }
        // CLEAR_TOP closes activities above an existing NewMainActivity in the task rather than
        // stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. FLAG_ONE_SHOT
        // lets the intent be sent only once.
        val pendingIntent = PendingIntent.getActivity(this, code, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT)

        // Must match the channel id created below on API 26 and later.
        val channelId = "sityexport_channel"
        val soundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)     //Here is FILE NAME
            .setColor(ContextCompat.getColor(App.state.context, R.color.notificationIconColor))
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26. Creating one whose id already exists keeps the first
        // one's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        val notification = notificationBuilder.build()
        notificationManager.notify(code, notification)
    }
}
