/*
 * Checks Msg's log file. Lines logged before settings are loaded are held back and then written
 * ahead of later lines; with a small maximum length the log alternates between two files while
 * reading still returns lines oldest first with none missing.
 */
package com.belromex.acck

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogTest {
	@Test
	fun linesBeforeLoadingWaitThenGoFirst() {
		val app = Host.startApp()
		app.valsLoadedF = false
		Msg.putsln("早い行")
		assertFalse(Msg.readEntireLog().contains("早い行"))
		app.valsLoadedF = true
		Msg.putsln("後の行")
		val log = Msg.readEntireLog()
		assertTrue(log.indexOf("早い行") in 0 until log.indexOf("後の行"))
	}

	@Test
	fun filesTakeTurnsPastMaxAndReadOldestFirst() {
		Host.startApp("logLenMax" to "300")
		var i = 0
		var nums = listOf<Int>()
		repeat(2) {
			// The file number alternates between 0 and 1; lines are written until it switches.
			val no = 1 - Cfg.logFileNo.get()
			while(Cfg.logFileNo.get() != no) Msg.putsln("行${i++}")
			Msg.putsln("行${i++}")
			nums = Msg.readEntireLog().lines().mapNotNull { Regex("行(\\d+)$").find(it)?.groupValues?.get(1)?.toInt() }
			// The numbers read back must run without gaps up to the last one written.
			assertEquals((nums.first() until i).toList(), nums)
		}
		assertTrue(nums.first() > 0)
	}
}
