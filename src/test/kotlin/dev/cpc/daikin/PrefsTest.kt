/*
 * Checks how push category preferences are read back: unset preferences give the defaults, unknown
 * keys such as "retired" are dropped, missing known keys come back as true, and a stored value
 * that is not valid JSON falls back to the defaults.
 */
package dev.cpc.daikin

import dev.cpc.daikin.push.NotifCategories
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {

    @Test
    fun pushCategoriesKeepKnownKeysAndDefaultToOn() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(NotifCategories.defaults(), Prefs.pushCategories(app))
        Prefs.setPushCategories(app, mapOf("new_docs" to false, "retired" to true))
        assertEquals(mapOf("new_docs" to false, "doc_updates" to true, "app_updates" to true), Prefs.pushCategories(app))
        Prefs.get(app).edit().putString("push_categories", "{not json").commit()
        assertEquals(NotifCategories.defaults(), Prefs.pushCategories(app))
    }
}
