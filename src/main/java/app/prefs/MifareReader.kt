package app.prefs

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.MifareClassic
import android.nfc.tech.NfcA
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import java.io.IOException
import java.util.Arrays
import ru.cyvezo.transport.App

class MifareReader {
    var mifare: MifareClassic? = null

    companion object {
        private val LOG_TAG = "l"

        /**
         * Текущая метка
         */
        var tag : Tag? = null

        /**
         * Идентификатор метки
         */
        var tagId : ByteArray? = null

        private const val MAX_RETRY_ATTEMPTS = 5

        private val HEX_CHARS = "0123456789ABCDEF".toCharArray()
    }

    constructor() {
        if (isTagConnected()) {
            close()
        }

        mifare = try {
            MifareClassic.get(tag)
        } catch (e: Exception) {
            throw e
        }
        if (mifare == null) return

        var err = false
        try {
            for (i in 0..MAX_RETRY_ATTEMPTS) {
                try {
                    mifare!!.connect()

                    break
                } catch (e: IOException) {
                    if (i == MAX_RETRY_ATTEMPTS) {
                        throw e
                    }
                }
            }

            mifare!!.setTimeout(1000)
        } catch (e: IOException) {
            err = true
        }
        if (!err) {
            if (!isTagConnected()) {
                close()
            }
        }
    }

    object NfcHelper {
        /**
         * Активирует режим обработки меток в приоритетном порядке для переданной Activity
         */
        fun enableForegroundDispatch(targetActivity: Activity) {
            val adapter = NfcAdapter.getDefaultAdapter(targetActivity.baseContext)
            if (adapter != null && adapter.isEnabled) {
                val targetIntent = Intent(
                    targetActivity,
                    targetActivity.javaClass
                )
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                adapter.enableForegroundDispatch(
                    targetActivity,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.getActivity(targetActivity, 0, targetIntent, PendingIntent.FLAG_MUTABLE)
                    } else {
                        PendingIntent.getActivity(targetActivity, 0, targetIntent, 0)
                    },
                    null,
                    arrayOf(arrayOf(NfcA::class.java.name))
                )
            }
        }

        /**
         * Объединяет SAK в данных NfcA, при необходимости передаёт данные NfcA для MifareClassic,
         * сохраняет метку и её идентификатор.
         * Возвращает 0, если метка поддерживает MifareClassic, -1 или -2 для известных значений SAK,
         * -3 для прочих меток и -4, если метки нет
         */
        fun classifyTag(tag: Tag): Int {
            val techList = tag.techList
            val parcel = Parcel.obtain()
            var combinedSak: Short = 0
            tag.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            val idLength = parcel.readInt()
            var id = ByteArray(0)
            if (idLength >= 0) {
                id = ByteArray(idLength)
                parcel.readByteArray(id)
            }
            val techCount = parcel.readInt()
            val techs = IntArray(techCount)
            parcel.readIntArray(techs)
            val extras = parcel.createTypedArray(Bundle.CREATOR)
            val serviceHandle = parcel.readInt()
            // API 35 writes the tag's cookie after the service handle
            val cookie = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) parcel.readLong() else 0L
            val mockFlag = parcel.readInt()
            var binder: IBinder? = null
            if (mockFlag == 0) {
                binder = parcel.readStrongBinder()
            }
            parcel.recycle()
            var nfcaIndex = -1
            var isFirstSak = true
            var mifareIndex = -1
            var i = 0
            while (i < techList.size) {
                if (techList[i] == NfcA::class.java.name) {
                    if (nfcaIndex == -1) {
                        nfcaIndex = i
                    }
                    val bundle = extras!![i]
                    if (bundle != null && bundle.containsKey("sak")) {
                        combinedSak = (extras[i]!!.getShort("sak").toInt() or combinedSak.toInt()).toShort()
                        isFirstSak = nfcaIndex == i
                    }
                } else if (techList[i] == MifareClassic::class.java.name) {
                    mifareIndex = i
                }
                ++i
            }
            var modified: Boolean
            if (!isFirstSak) {
                extras!![nfcaIndex]!!.putShort("sak", combinedSak)
                modified = true
            } else {
                modified = false
            }
            if (nfcaIndex != -1 && mifareIndex != -1 && extras!![mifareIndex] == null) {
                extras[mifareIndex] = extras[nfcaIndex]
                modified = true
            }
            val resultTag: Tag?
            if (!modified) {
                resultTag = tag
            } else {
                val newParcel = Parcel.obtain()
                newParcel.writeInt(id.size)
                newParcel.writeByteArray(id)
                newParcel.writeInt(techCount)
                newParcel.writeIntArray(techs)
                newParcel.writeTypedArray(extras, 0)
                newParcel.writeInt(serviceHandle)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    newParcel.writeLong(cookie)
                }
                newParcel.writeInt(mockFlag)
                if (mockFlag == 0) {
                    newParcel.writeStrongBinder(binder)
                }
                newParcel.setDataPosition(0)
                resultTag = Tag.CREATOR.createFromParcel(newParcel)
                newParcel.recycle()
            }
            MifareReader.tag = resultTag
            tagId = resultTag!!.id
            if (MifareReader.tag == null) {
                return -4
            }
            val currentTechList = MifareReader.tag!!.techList
            if (Arrays.asList(*currentTechList).contains(MifareClassic::class.java.name)) {
                return 0
            }
            val nfcA = NfcA.get(MifareReader.tag)
            val atqa = nfcA.atqa
            if (atqa[1].toInt() == 0 &&
                (atqa[0].toInt() == 4 || atqa[0].toInt() == 68 || atqa[0].toInt() == 2 || atqa[0].toInt() == 66)
            ) {
                val sak = nfcA.sak.toByte()
                var sakStr: String = "SAK "
                Logging.logger.logQuiet(
                    "MIFARE_CHECK",
                    sakStr + ((HEX_CHARS[(sak.toInt() and 0xF0) ushr 4]).toString() + HEX_CHARS[sak.toInt() and 0x0F])
                )
                if (sak.toInt() == 8 || sak.toInt() == 9 || sak.toInt() == 24 || sak.toInt() == -120) {
                    return -1
                } else if (sak.toInt() == 104 || sak.toInt() == 40) {
                    return -2
                }
            }
            return -3
        }
    }

    // Проверка на подключенность метки
    fun isTagConnected(): Boolean {
        return mifare != null && mifare!!.isConnected
    }

    /**
     * Закрывает соединение с меткой
     */
    fun close() {
        if (mifare != null) {
            try {
                mifare!!.close()
                mifare = null
            } catch (e: IOException) {
                try {
                    val nfcManager =
                        App.context.getSystemService(Context.NFC_SERVICE) as NfcManager
                    val mNfcAdapter = nfcManager.defaultAdapter
                    var mNfcEnabled = false
                    if (mNfcAdapter != null) {
                        mNfcEnabled = mNfcAdapter.isEnabled
                    }
                } catch (e2: Exception) {
                }
            }
        }
    }

    /**
     * Аутентифицирует сектор по ключу B
     */
    fun authenticateSector(sector: Int, key: ByteArray?): Boolean {
        for (i in 0 until MAX_RETRY_ATTEMPTS) {
            try {
                return mifare!!.authenticateSectorWithKeyB(sector, key)
            } catch (e: IOException) {
                if (!mifare!!.isConnected) {
                    return false
                }
            }
        }

        return false
    }

    /**
     * Считывает 16 байт из блока сектора
     */
    fun readBlock(sector: Int, firstBlock: Int, key: ByteArray): ByteArray? {
        val blockData = ByteArray(MifareClassic.BLOCK_SIZE)
        if (!authenticateSector(sector, key)) {
            var data: ByteArray? = null
            return data
        } else {
            val firstBlockOfSector = mifare!!.sectorToBlock(sector)
            for (i in 1..MAX_RETRY_ATTEMPTS) {
                try {
                    mifare?.let {
                        val mifareData: ByteArray = it.readBlock(firstBlockOfSector + firstBlock)
                        if (mifareData.size < MifareClassic.BLOCK_SIZE) throw IOException()
                        val finalMifareData =
                            if (mifareData.size == MifareClassic.BLOCK_SIZE) mifareData
                            else Arrays.copyOf(mifareData, MifareClassic.BLOCK_SIZE)

                        System.arraycopy(finalMifareData, 0, blockData, 0, finalMifareData.size)
                        return blockData
                    }

                    break
                } catch (e: TagLostException) {
                    throw e
                } catch (e: IOException) {
                    if (!mifare!!.isConnected) {
                        throw TagLostException("Tag removed during readSector(...)")
                    }
                    if (i >= MAX_RETRY_ATTEMPTS) {
                        return null
                    }
                    if (!authenticateSector(sector, key)) {
                        return null
                    }
                }
            }
        }
        return blockData
    }

    /**
     * Осуществяет попытку записи значения в сектор
     * @throws TagLostException
     */
    fun writeBlock2(data: ByteArray?, sector: Int, key: ByteArray, lastBlock: Int): Int {
        if (mifare!!.sectorCount - 1 < sector) {
            return 1
        }
        if (mifare!!.getBlockCountInSector(sector) - 1 < lastBlock) {
            return 2
        }
        if (data!!.size != MifareClassic.BLOCK_SIZE) {
            return 3
        }
        if (!authenticateSector(sector, key)) {
            return 4
        }
        val firstBlock = mifare!!.sectorToBlock(sector)
        for (i in 0..MAX_RETRY_ATTEMPTS) {
            try {
                mifare?.writeBlock(firstBlock + lastBlock, data)
                return 0
            } catch (e: TagLostException) {
                throw e
            } catch (e: IOException) {
                if (!mifare!!.isConnected) {
                    throw TagLostException("Tag removed during writeBlock(...)")
                }
                if (i >= MAX_RETRY_ATTEMPTS) {

                    return -1
                }
                if (!authenticateSector(sector, key)) {
                    return 4
                }
            }
        }
        return -1
    }


    /**
     * Уменьшить значение на блоке
     */
    fun decrementValueBlock(sector: Int, value: Int, key: ByteArray): Int {
        if (mifare!!.sectorCount - 1 < sector) {
            return 1
        }
        if (mifare!!.getBlockCountInSector(sector) - 1 < 0) {
            return 2
        }
        if (!authenticateSector(sector, key)) return 3

        val firstBlock = mifare!!.sectorToBlock(sector)

        try {
            mifare?.let { mifare ->
                with(mifare) {
                    decrement(firstBlock, value)
                    transfer(firstBlock)

                }
            }

        } catch (e: TagLostException) {
            throw e
        } catch (e: IOException) {
            if (!mifare!!.isConnected) {
                throw TagLostException("Tag removed during writeValueBlock(...)")
            }
            return -1
        }
        return 0
    }
}
