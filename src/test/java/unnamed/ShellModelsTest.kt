/*
 * Checks the requirements fingerprint, the dependency-folder swap, the load-phase and delay
 * helpers, and Gson defaults for MediaShellConfig. Each test writes under the TemporaryFolder
 * rule's root, which is fresh for every test.
 */
package unnamed

import com.google.gson.Gson
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.nio.file.Files

class ShellModelsTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun write(name: String, text: String) = File(tmp.root, name).apply { parentFile.mkdirs(); writeText(text) }

    /**
     * The version and ABI defaults let each call change a single input to the hash.
     */
    private fun fingerprint(file: File, version: String = "3.12", abi: String = "arm64-v8a") =
        RequirementsFingerprint.computeFingerprint(file, version, abi)

    @Test
    fun fingerprintFollowsIncludesAndSkipsUrls() {
        val main = write("requirements.txt", "requests==2.0\n-r sub/base.txt  # shared pins\n--requirement=https://example.invalid/r.txt\n")
        val base = write("sub/base.txt", "idna==3.0\n--constraint ../requirements.txt\n")
        // The -r line carries a trailing comment, and the URL include is expected to be skipped.
        // base.txt points back at the main file, so this include cycle must still give a value.
        val first = fingerprint(main)!!
        assertEquals(first, fingerprint(main))
        assertNotEquals(first, fingerprint(main, version = "3.11"))
        assertNotEquals(first, fingerprint(main, abi = "x86_64"))
        base.writeText("idna==3.1\n--constraint ../requirements.txt\n")
        assertNotEquals("an included file feeds the hash", first, fingerprint(main))
        // One unreadable include makes the whole fingerprint null.
        write("missing.txt", "-r nowhere.txt\n").let { assertNull(fingerprint(it)) }
    }

    @Test
    fun installSwapsTheFolderOnlyWhenTheInstallSucceeds() {
        val deps = File(tmp.root, "deps").apply { mkdirs(); File(this, "old.py").writeText("old") }
        val staging = tmp.newFolder("staging")
        // A false result from the install lambda leaves the old folder as it was. A true result
        // with nothing written is refused too.
        assertFalse(RequirementsFingerprint.installDependencies(deps, "f1", staging) { false })
        assertTrue(File(deps, "old.py").exists())
        assertFalse("a folder with nothing installed is refused", RequirementsFingerprint.installDependencies(deps, "f1", staging) { true })

        // Success replaces deps wholesale, records f2 as the current fingerprint and empties
        // staging.
        assertTrue(RequirementsFingerprint.installDependencies(deps, "f2", staging) { File(it, "new.py").writeText("new"); true })
        assertTrue(File(deps, "new.py").exists())
        assertFalse(File(deps, "old.py").exists())
        assertTrue(RequirementsFingerprint.isFingerprintCurrent(deps, "f2"))
        assertFalse(RequirementsFingerprint.isFingerprintCurrent(deps, "f1"))
        assertEquals(emptyList<String>(), staging.list()!!.toList())

        // The swap fails when the target name is taken by a dangling link: false, and the staging folder is gone.
        val blocked = File(tmp.root, "blocked")
        Files.createSymbolicLink(blocked.toPath(), File(tmp.root, "nowhere").toPath())
        assertFalse(RequirementsFingerprint.installDependencies(blocked, "f3", staging) { File(it, "a.py").writeText("a"); true })
        // Staging is emptied on this failure path as well.
        assertEquals(emptyList<String>(), staging.list()!!.toList())
    }

    @Test
    fun namesDelaysAndConfigDefaults() {
        // The lower-case name matches, and an unknown or null name falls back to DOCUMENT_END.
        assertEquals(DocumentLoadPhase.DOCUMENT_IDLE, DocumentLoadPhase.fromName("document_idle"))
        assertEquals(DocumentLoadPhase.DOCUMENT_END, DocumentLoadPhase.fromName("later"))
        assertEquals(DocumentLoadPhase.DOCUMENT_END, DocumentLoadPhase.fromName(null))

        // A negative base is expected to become 0, and settle adds passes at 350 and 1200. Without
        // settle, only the base remains.
        assertArrayEquals(longArrayOf(0, 350, 1200), computeDelays(-100, settle = true))
        assertArrayEquals(longArrayOf(250), computeDelays(250, settle = false))

        // Only loop is in the JSON, so the other fields must come out as the constructor's
        // defaults rather than zero or null.
        val media = Gson().fromJson("""{"loop": false}""", MediaShellConfig::class.java)
        assertEquals(MediaShellConfig(loop = false), media)
    }
}
