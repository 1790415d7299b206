/*
 * Drives MifareSectorWriter against a stub card whose sector 5 has key B set, value 1000 and block
 * 1 filled with 0x01. Each test reads the sector through MifareWorkerImpl and edits a copy as the
 * new contents. It then hands old, new, key and worker to the writer: a lower value is written
 * along with blocks 1 and 2, while a higher one fails and the value stays 1000.
 */
package repository

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubMifareCard

@RunWith(RobolectricTestRunner::class)
class MifareSectorWriterTest {
    private val key = byteArrayOf(1, 2, 3, 4, 5, 6)

    private fun card(): StubMifareCard = StubMifareCard(byteArrayOf(0x11, 0x22, 0x33, 0x44)).apply {
        setKeyB(5, key)
        setValue(5, 1000)
        setBlock(5, 1, ByteArray(16) { 0x01 })
    }

    @Test
    fun writeSector_writesBlocks1And2_andDecrementsTheValueBlock() {
        val card = card()
        val worker = MifareWorkerImpl()
        assertTrue(worker.checkMifare(card.tag()))
        val old = worker.readBlock(5, key)!!
        // Bytes 0 to 3 hold the value, 16 to 31 block 1 and 32 to 47 block 2; 0x02BC is 2*256+188
        // = 700.
        val new = old.copyOf()
        // 700, least significant byte first
        new[0] = 0xBC.toByte(); new[1] = 0x02; new[2] = 0; new[3] = 0
        for (i in 16 until 32) new[i] = 0x11
        for (i in 32 until 48) new[i] = 0x22

        assertTrue(MifareSectorWriter(5, old, new, key, worker).writeSector())

        assertEquals(700, card.value(5))
        assertArrayEquals(ByteArray(16) { 0x11 }, card.block(5, 1))
        assertArrayEquals(ByteArray(16) { 0x22 }, card.block(5, 2))
    }

    /** A new value above the old one can't be reached by decrementing: the write fails and the value stays. */
    @Test
    fun writeSector_higherValue_failsAndKeepsTheValue() {
        val card = card()
        val worker = MifareWorkerImpl()
        assertTrue(worker.checkMifare(card.tag()))
        val old = worker.readBlock(5, key)!!
        // Here 0x04B0 is 4*256+176 = 1200, above the stored 1000.
        val new = old.copyOf()
        // 1200, least significant byte first
        new[0] = 0xB0.toByte(); new[1] = 0x04; new[2] = 0; new[3] = 0

        // runCatching treats a thrown exception like a false result, so either way counts as a
        // failed write.
        assertTrue(runCatching { MifareSectorWriter(5, old, new, key, worker).writeSector() }.getOrDefault(false).not())
        assertEquals(1000, card.value(5))
    }
}
