/*
 * As a Runnable, turns an entered PIN into a number string built from the device manufacturer, the
 * PIN's hashCode, the device model and the Wi-Fi MAC address, and hands it to the owning
 * PinPadFragment through onPinEntered. When kind is not 0 and actionFragment is 8901, 8902 or
 * 8903, resetPinState is called instead.
 */
package app.ui2

import app.prefs.DeviceInfo

class PinHashTask(
    private val kind: Int,
    private val checkedPin: String,
    private val owner: PinPadFragment
) : Runnable {
    override fun run() {
        when (kind){
            0 -> {
                // The order of the joined parts decides the result, so reordering them changes
                // every hash. The sign bit is then cleared so the string is never negative, e.g. a
                // hashCode of -1 gives 2147483647.
                val deviceId = DeviceInfo.getDeviceManufacturer() + checkedPin.hashCode()
                    .toString() + DeviceInfo.getDeviceModel() + DeviceInfo.getWifiMacAddress()
                // Непосредственно хеш получаем из сгенерированной строки
                val res = (deviceId.hashCode() and 0x7FFFFFFF).toString()
                // The callback runs on whatever thread runs this task.
                owner.onPinEntered(res)
            }
            else -> {
                // В режимах 8901–8903 хеш вычисляется, но не передаётся
                if (owner.actionFragment == 8902 || owner.actionFragment == 8901 || owner.actionFragment == 8903) {
                    val deviceId = DeviceInfo.getDeviceManufacturer() + checkedPin.hashCode()
                        .toString() + DeviceInfo.getDeviceModel() + DeviceInfo.getWifiMacAddress()
                    // Непосредственно хеш получаем из сгенерированной строки
                    val res = (deviceId.hashCode() and 0x7FFFFFFF).toString()
                    owner.resetPinState()
                } else {
                    val deviceId = DeviceInfo.getDeviceManufacturer() + checkedPin.hashCode()
                        .toString() + DeviceInfo.getDeviceModel() + DeviceInfo.getWifiMacAddress()
                    // Непосредственно хеш получаем из сгенерированной строки
                    val res = (deviceId.hashCode() and 0x7FFFFFFF).toString()
                    owner.onPinEntered(res)
                }
            }
        }


    }
}
