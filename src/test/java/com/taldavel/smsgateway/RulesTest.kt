package com.taldavel.smsgateway

import com.taldavel.smsgateway.model.GatewaySettings
import com.taldavel.smsgateway.model.SenderFilter
import com.taldavel.smsgateway.model.SettingsValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the backup rests on: which senders are kept, and which server addresses are taken. */
class RulesTest {
    @Test
    fun numbersMatchOnTheirLastNineDigitsAndShortCodesExactly() {
        assertTrue(SenderFilter.allows(listOf("07700 900123"), "+447700900123"))
        assertFalse(SenderFilter.allows(listOf("07700 900123"), "+447700900124"))
        assertTrue(SenderFilter.allows(listOf("61210"), "61210"))
        assertFalse(SenderFilter.allows(listOf("61210"), "612101"))
    }

    @Test
    fun senderIdsMatchWhateverTheirOperatorPrefixAndServiceSuffix() {
        assertTrue(SenderFilter.allows(listOf("hdfcbk"), "AX-HDFCBK-S"))
        assertFalse(SenderFilter.allows(listOf("HDFCBK"), "HDFCBANK"))
        assertFalse(SenderFilter.allows(listOf("HDFCBK", "()"), " "))
    }

    @Test
    fun parsingSplitsOnSeparatorsAndDropsTheSameSenderWrittenTwice() {
        assertEquals(listOf("+44 7700 900123", "HDFCBK"), SenderFilter.parse("+44 7700 900123; 07700 900123\n\nHDFCBK, AX-HDFCBK-S"))
    }

    @Test
    fun onlyAnHttpsUrlWithAHostIsAServerAddress() {
        val complete = GatewaySettings(workerUrl = "https://backup.example.test", apiToken = "t", deviceId = "d", allowedSenders = listOf("HDFCBK"))
        assertTrue(SettingsValidator.validate(complete).valid)
        for (url in listOf("https://", "https:///messages", "backup.example.test", "ftp://backup.example.test", "https://bad host")) {
            assertFalse(url, SettingsValidator.validate(complete.copy(workerUrl = url)).valid)
        }
    }
}
