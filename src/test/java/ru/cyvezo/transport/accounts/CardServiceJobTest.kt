package ru.cyvezo.transport.accounts

import android.content.Intent
import android.os.IBinder
import android.os.Parcel
import app.prefs.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import ru.cyvezo.transport.CardService
import ru.cyvezo.transport.ScreenTest
import ru.cyvezo.transport.Status

/** A partner app binds the card service and transacts with it, on a phone where the app has been started. */
class CardServiceJobTest : ScreenTest() {
    /** The app's first start, up to sign-up's region step (it stores the regions), then the service bound as the system binds it. */
    private fun bind(): IBinder {
        val activity = launch()
        await { activity.signupFragment?.cityFragment?.let { it.isVisible && it.currentName.text.isNotEmpty() } == true }
        val intent = Intent().setClassName(app.packageName, "ru.cyvezo.transport.CardService") // all a partner app knows
        assertTrue(app.packageManager.getServiceInfo(intent.component!!, 0).exported) // other apps may bind it
        return Robolectric.buildService(CardService::class.java, intent).create().get().onBind(intent)!!
    }

    private fun IBinder.call(code: Int, vararg args: Any): Parcel {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        data.writeInterfaceToken("ru.cyvezo.transport.ICardService")
        for (a in args) if (a is Int) data.writeInt(a) else data.writeString(a as String)
        transact(code, data, reply, 0)
        reply.readException()
        return reply
    }

    /** Sign-up and its mailed code make the e-mail the phone's account; checkAuth knows it; an unknown card has no data; another region's offer leaves the user's region. */
    @Test
    fun partnerSignsUpAndConfirms_thenAuthAndCardStatusAnswer() {
        val service = bind()
        assertEquals(1, service.call(4, 55, "partner@example.org").readInt())
        assertEquals(1, service.call(5, 55, "partner@example.org", server.signupCode("partner@example.org")!!).readInt())
        assertEquals(1, service.call(1, 55, "Partner@example.org").readInt())
        assertEquals(0, service.call(1, 55, "other@example.org").readInt())
        assertEquals(Status.NO_DATA, service.call(2, 55, "1234567890").readInt())
        assertEquals("https://example.org/offer", service.call(6, 43).readString())
        assertEquals(55, SessionStore.region)
    }

    /** A region the service doesn't know: the call fails and the user's region stays. */
    @Test
    fun unknownRegion_failsAndLeavesTheRegion() {
        val service = bind()
        assertEquals(0, service.call(4, 99, "partner@example.org").readInt())
        assertEquals(Status.EXCEPTION, service.call(2, 99, "1234567890").readInt())
        assertEquals(55, SessionStore.region)
    }
}
