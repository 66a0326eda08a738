package com.jalnoto.smartstorage

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import PhoneStorage

@RunWith(RobolectricTestRunner::class)
class SyncDbTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    @Test fun recordsWhatThePcTookAndWhatWasFreed() {
        val db = SyncDb(app)
        db.mark("t", "a", 10, 100, "sha-a", "new")
        db.mark("t", "b", 5, 300, "sha-b", "duplicate")
        assertTrue(db.isSynced("a", 10, 100))
        assertFalse(db.isSynced("a", 11, 100)) // changed size
        assertFalse(db.isSynced("a", 10, 101)) // changed mtime
        assertFalse(db.isSynced("c", 10, 100))
        assertEquals(2 to 15L, db.stats())
        assertEquals(listOf(Synced("t", "a", 10, 100)), db.safeOlderThan(200)) // b is newer
        db.markFreed("a")
        assertEquals(listOf("b"), db.safeOlderThan(1000).map { it.doc })
        db.mark("t", "b", 7, 300, "sha-b2", "new") // recorded again: replaced, not added
        assertEquals(2 to 17L, db.stats())
    }

    @Test fun scannerWalksNestedFolders() {
        PhoneStorage.root = tmp.root
        Phone.storage()
        File(tmp.root, "Media/Images/2026").mkdirs()
        File(tmp.root, "Media/a.jpg").writeText("abc")
        File(tmp.root, "Media/Images/2026/b.jpg").apply { writeText("hello"); setLastModified(1_700_000_000_000) }
        File(tmp.root, "Media/Images/c.opus").writeText("")
        val found = mutableListOf<PhoneFile>()
        Scanner.walk(app.contentResolver, PhoneStorage.tree(File(tmp.root, "Media"))) { found += it }
        assertEquals(listOf("primary:Media/Images/2026/b.jpg" to 5L, "primary:Media/Images/c.opus" to 0L, "primary:Media/a.jpg" to 3L),
            found.map { it.docId to it.size }.sortedBy { it.first })
        assertEquals(1_700_000_000_000, found.single { it.name == "b.jpg" }.mtime)
    }
}
