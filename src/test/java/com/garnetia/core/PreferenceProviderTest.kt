/*
 * Writes values through DBUtil, then reads them back two ways: as raw rows from the provider
 * through the content resolver, and through DBUtil's getters. Row counts show whether a second
 * write of a key replaced the first one or added a new row.
 */
package com.garnetia.core

import android.net.Uri
import com.garnetia.db.DBUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** DBUtil's values go through the preference provider (authority com.garnetia) and come back. */
@RunWith(RobolectricTestRunner::class)
class PreferenceProviderTest {
    /**
     * Authority and table must match the provider's matcher; getPValue is one of the URIs its
     * query accepts.
     */
    private val getPValue = Uri.parse("content://com.garnetia/prefTable/getPValue")

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Returns the value column of every row with the key, so a list of more than one entry would
     * mean a key was stored twice.
     */
    private fun rows(key: String): List<String?> {
        val cursor = RuntimeEnvironment.getApplication().contentResolver
            .query(getPValue, null, "key=?", arrayOf(key), null)!!
        // use closes the cursor even when the read throws.
        return cursor.use { c -> generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("value")) else null }.toList() }
    }

    @Test
    fun valueWrittenThroughDBUtilIsReadBackThroughTheProvider() {
        DBUtil.setName("Ada")

        // Exactly one row under key "Name".
        assertEquals(listOf("Ada"), rows("Name"))
        assertEquals("Ada", DBUtil.getName())
    }

    @Test
    fun secondWriteOfAKeyReplacesTheFirst() {
        DBUtil.setName("Ada")
        DBUtil.setName("Grace")

        // Still one row after two writes, holding the second value.
        assertEquals(listOf("Grace"), rows("Name"))
        assertEquals("Grace", DBUtil.getName())
    }

    @Test
    fun typedValuesKeepTheirMeaning() {
        DBUtil.setisUserLogged(true)
        DBUtil.setIsBasicUser(2)
        // 1 700 000 000 000 is above Int's range, so this checks a long comes back without being
        // cut down.
        DBUtil.setSaleEndsBannerTime(1_700_000_000_000L)
        assertTrue(DBUtil.getisUserLogged())
        assertEquals(2, DBUtil.getIsBasicUser())
        assertEquals(1_700_000_000_000L, DBUtil.getSaleEndsBannerTime())

        DBUtil.setisUserLogged(false)
        assertFalse(DBUtil.getisUserLogged())
    }

    @Test
    fun keyNeverWrittenReadsItsDefaultAndAStoredFalseWinsOverATrueDefault() {
        // Keys never written read as their defaults: "" for the name, false for the login flag,
        // true for the fake-shutdown hint.
        assertEquals("", DBUtil.getName())
        assertFalse(DBUtil.getisUserLogged())
        assertTrue(DBUtil.getShowTryFakeShutdown())

        DBUtil.setShowTryFakeShutdown(false)
        // A stored false must be read as false, not mistaken for a missing key that falls back to
        // true.
        assertFalse(DBUtil.getShowTryFakeShutdown())
    }
}
