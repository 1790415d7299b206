package ru.cyvezo.transport.cards

import android.nfc.Tag
import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBasicTagTechnology
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * IsoDep as Android has it, for the tests that hold a card stand-in (stubs.server.StubCipurseCard) to the phone:
 * Robolectric's own ShadowIsoDep skips the constructor and replays canned answers, so this one runs the real
 * constructor and transceive, which hand the APDU to the tag's INfcTag. Loaded with @Config(shadows = [...]).
 */
@Implements(IsoDep::class)
class CardIsoDepShadow : ShadowBasicTagTechnology() {
    @field:RealObject
    private lateinit var isoDep: IsoDep

    @Implementation
    protected fun __constructor__(tag: Tag) =
        Shadow.invokeConstructor(IsoDep::class.java, isoDep, ClassParameter.from(Tag::class.java, tag))

    @Implementation
    protected fun transceive(data: ByteArray): ByteArray = reflector(IsoDepReflector::class.java, isoDep).transceive(data)

    @ForType(IsoDep::class)
    interface IsoDepReflector {
        @Direct
        fun transceive(data: ByteArray): ByteArray
    }
}
