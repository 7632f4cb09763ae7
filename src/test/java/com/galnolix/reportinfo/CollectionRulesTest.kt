/*
 * Checks the rules that collection relies on. They cover how DeviceInfoManager.runCommand
 * classifies the end of a shell command, how summarizeError squeezes error text onto one line, the
 * green-only boot rule, CopyStatsParser's two counts, the DNS section of the network report and
 * how LibcMapsReader finds libc in a maps file. Each test builds its own manager from hostApp()
 * and needs no call order.
 */
package com.galnolix.reportinfo

import galnolix.obf.CopyStatsParser
import galnolix.obf.CpuDirectoryCaptureSummary
import galnolix.obf.DeviceInfoManager
import galnolix.obf.Failed
import galnolix.obf.LibcMapsReader
import galnolix.obf.NetworkUtils
import galnolix.obf.Succeeded
import galnolix.obf.TimedOut
import galnolix.obf.VerifiedBootChecker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class CollectionRulesTest {
    @get:Rule
    val temp = TemporaryFolder()
    private val manager = DeviceInfoManager(hostApp())

    @Test
    fun commandsEndInSuccessFailureOrTimeout() {
        // An exit code of 0 gives the Succeeded object whatever the command printed.
        assertEquals(Succeeded, manager.runCommand(5, "echo ignored"))
        // A non-zero exit gives Failed with that code, and the output lines are joined by a single
        // space into "first second".
        assertEquals(Failed(3, "first second"), manager.runCommand(5, "echo first; echo second; exit 3"))
        // Robolectric's clock stands still until it is moved: the test moves it past the deadline
        val slow = CompletableFuture.supplyAsync { manager.runCommand(1, "echo started; sleep 10") }
        // Gives the background command time to start and print before the clock jumps past its
        // one-second deadline.
        Thread.sleep(500)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        val result = slow.get()
        // TimedOut keeps the timeout it was given and the output gathered so far, so "started"
        // must lead it.
        assertTrue("$result", result is TimedOut && result.timeoutSeconds == 1L && result.output.startsWith("started"))
    }

    @Test
    fun errorsAreSummarizedOnOneShortLine() {
        with(manager) {
            // Runs of blank lines, tabs and spaces fold into one space and the ends are trimmed.
            assertEquals("a b", "a\n\n\t b ".summarizeError())
            // Text that is only whitespace gives the fixed fallback message.
            assertEquals("系统未返回详细错误", " \n".summarizeError())
            // Text longer than 240 characters is cut to 240 and then gets an ellipsis: 300 x's
            // give 240 x's plus "…".
            assertEquals("x".repeat(240) + "…", "x".repeat(300).summarizeError())
        }
    }

    @Test
    fun onlyAGreenBootMayBeReported() {
        val prop = temp.newFile("adb_debug.prop")
        // The last line is not a "[key]: [value]" pair, so readProperties passes over it.
        prop.writeText("[ro.build.type]: [user]\n[ro.boot.verifiedbootstate]: [yellow]\nnot a property\n")
        assertEquals("yellow", VerifiedBootChecker.readVerifiedBootState(prop))
        assertNotNull(VerifiedBootChecker.findAdbDebugError("yellow"))
        assertNotNull(VerifiedBootChecker.findAdbDebugError(null))
        assertNull(VerifiedBootChecker.findAdbDebugError("green"))
        // An empty value counts as no state, and findAdbDebugError treats that like a missing key.
        prop.writeText("[ro.boot.verifiedbootstate]: []\n")
        assertNull(VerifiedBootChecker.readVerifiedBootState(prop))
    }

    @Test
    fun theCpuSummaryNeedsBothCounts() {
        // Spaces around the equals sign are allowed, as "skipped = 3" shows.
        assertEquals(CpuDirectoryCaptureSummary(120, 3), CopyStatsParser.parseStats("copied=120\nskipped = 3\n"))
        // A missing skipped count gives null, and so does a negative copied count below.
        assertNull(CopyStatsParser.parseStats("copied=120\n"))
        assertNull(CopyStatsParser.parseStats("copied=-1\nskipped=0\n"))
    }

    @Test
    fun theDnsSectionListsOnlyDnsProperties() {
        val report = NetworkUtils.describeNetwork(RuntimeEnvironment.getApplication())
        // Cuts section 5 out between its heading and section 6, so only DNS lines may stand in it.
        assertEquals("• [net.dns1]: [192.0.2.53]", report.substringAfter("5. DNS信息：\n").substringBefore("\n\n6."))
    }

    @Test
    fun libcIsFoundInTheProcessMaps() {
        val maps = temp.newFile("maps")
        maps.writeText(
            "7f00-7f01 r-xp 00000000 fd:00 12 /apex/com.android.runtime/lib64/bionic/libc.so\n" +
                "7f01-7f02 r--p 00001000 fd:00 12 /apex/com.android.runtime/lib64/bionic/libc.so\n" +
                "7f02-7f03 r-xp 00000000 fd:00 13 /system/lib64/libm.so\n"
        )
        // The two mappings of the same libc give one path, and libm is left out.
        assertEquals(listOf("/apex/com.android.runtime/lib64/bionic/libc.so"), LibcMapsReader.readLibcPaths(maps))
    }
}
