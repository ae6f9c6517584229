/*
 * Checks the settings on the main screen: what it shows from saved values, how edits are stored
 * and kept, how values out of range are refused and put back, and which screen the help button
 * opens. It ends with the command screen's print and set commands and its error dialogs. edit()
 * focuses a field, types and removes focus, which is the point at which the screen stores a value.
 */
package com.belromex.acck

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
	private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup()
	private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
	private fun MainActivity.enabled(id: Int) = findViewById<Button>(id).isEnabled
	/**
	 * Removing focus stores the value, so Cfg holds it right after this call.
	 */
	private fun MainActivity.edit(id: Int, s: String) = findViewById<EditText>(id).run { requestFocus(); setText(s); clearFocus() }

	@Test
	fun mainScreenShowsSettingsAndContacts() {
		Host.startApp("thdHours" to "6.5", "excFmHour" to "22", "excToHour" to "6", "periDays" to "2",
			"nextPeriDt" to "2030-01-02 03:04:05", "tagName" to "母の電話", "dst_0" to "a@example.com", "dst_1" to "b@example.com")
		val a = main().get()
		// The next-report date is shown as month/day hour:minute without leading zeros or seconds.
		assertEquals(listOf("6.5", "22", "6", "2", "（次は 1/2 3:04）", "母の電話"),
			listOf(R.id.thdEb, R.id.excFmEb, R.id.excToEb, R.id.periEb, R.id.periNext, R.id.tagEb).map { a.text(it) })
		val dsts = a.findViewById<LinearLayout>(R.id.dstsList)
		assertEquals(listOf("a@example.com", "b@example.com"), (0 until dsts.childCount).map { (dsts.getChildAt(it) as Button).text.toString() })
		// With contacts, Test and Start are enabled and End is not.
		assertEquals(listOf(true, true, false), listOf(R.id.testBtn, R.id.startBtn, R.id.endBtn).map { a.enabled(it) })

		Host.startApp()
		val b = main().get()
		// Without contacts, none of the three buttons is enabled.
		assertEquals(listOf(false, false, false), listOf(R.id.testBtn, R.id.startBtn, R.id.endBtn).map { b.enabled(it) })
	}

	@Test
	fun editedValuesStoredSavedAndKept() {
		Host.startApp()
		val ctl = main()
		val a = ctl.get()
		a.edit(R.id.thdEb, "5")
		assertEquals(5.0, Cfg.thdHours.get(), 0.0)
		a.edit(R.id.excFmEb, "22.5")
		a.edit(R.id.tagEb, "父の電話")
		// Typed without a focus change; pausing the activity still stores it and sets the next
		// date.
		a.findViewById<EditText>(R.id.periEb).setText("0.5")
		ctl.pause()
		assertTrue(a.text(R.id.periNext).startsWith("（次は "))
		Host.startApp(keepF = true)
		assertEquals(listOf(5.0, 22.5, 0.5), listOf(Cfg.thdHours.get(), Cfg.excFmHour.get(), Cfg.periDays.get()))
		assertEquals("父の電話", Cfg.tagName.get())
		assertTrue(Cfg.nextPeriDt.get().isAfter(java.time.LocalDateTime.now().plusHours(11)))

		val b = main().get()
		b.edit(R.id.periEb, "0")
		// An interval of 0 shows no next date.
		assertEquals("", b.text(R.id.periNext))
	}

	@Test
	fun outOfRangeValuesRefusedAndPutBack() {
		Host.startApp()
		val a = main().get()
		a.edit(R.id.thdEb, "1.5")
		assertEquals("通報までの不使用時間（時間）の指定値「1.5」は範囲外です", ShadowToast.getTextOfLatestToast())
		// The refused value is replaced by the current one, here the default of 12.
		assertEquals("12", a.text(R.id.thdEb))
		a.edit(R.id.excToEb, "25")
		// This message quotes the parsed number, 25.0, whereas the one above quotes the typed
		// text.
		assertEquals("監視除外時間帯の終了時間の指定値「25.0」は範囲外です", ShadowToast.getTextOfLatestToast())
		assertEquals("0", a.text(R.id.excToEb))
		a.edit(R.id.periEb, "0.1")
		assertEquals("定期報告の間隔（日）の指定値「0.1」は範囲外です", ShadowToast.getTextOfLatestToast())
		// The interval keeps its value of 0.
		assertEquals(0.0, Cfg.periDays.get(), 0.0)
	}

	@Test
	fun helpOpensHelpDebugOrCommandScreen() {
		Host.startApp()
		val a = main().get()
		fun open(): android.content.Intent {
			a.findViewById<Button>(R.id.helpBtn).performClick()
			return shadowOf(a).nextStartedActivity
		}
		val help = open()
		// By default, help opens HtmlActivity with the help text passed as an extra.
		assertEquals(HtmlActivity::class.java.name, help.component!!.className)
		assertTrue(help.getCharSequenceExtra("text").toString().contains("通報までの不使用時間"))
		val h = Robolectric.buildActivity(HtmlActivity::class.java, help).setup().get()
		h.findViewById<Button>(R.id.html_okBtn).performClick()
		assertTrue(h.isFinishing)

		// With dbgShowF set, help shows a text screen with settings, permissions and the log.
		Cfg.dbgShowF.set(true)
		Msg.putsln("a line of the log")
		val dbg = open()
		val t = Robolectric.buildActivity(TextActivity::class.java, dbg).setup().get()
		val shown = t.findViewById<TextView>(R.id.textTb).text.toString()
		for(s in listOf("appName=ACCK", " thdHours=12", "android.permission.INTERNET=", "a line of the log")) assertTrue(s, shown.contains(s))
		t.findViewById<Button>(R.id.text_okBtn).performClick()
		assertTrue(t.isFinishing)

		// This tag name makes help open the command screen instead.
		Cfg.tagName.set("test.i...dbg")
		assertEquals(CmdActivity::class.java.name, open().component!!.className)
	}

	@Test
	fun commandScreenPrintsSetsAndRefuses() {
		Host.startApp()
		val c = Robolectric.buildActivity(CmdActivity::class.java).setup().get()
		fun run(cmds: String): String {
			c.findViewById<EditText>(R.id.cmdEb).setText(cmds)
			c.findViewById<Button>(R.id.cmd_okBtn).performClick()
			Host.idle()
			return c.findViewById<TextView>(R.id.cmdTb).text.toString()
		}
		// "set" with no value prints the current value instead of changing it.
		assertEquals("thdHours is '12'\nUpdated thdHours from '12' to '3'\ntagName is 'robolectric'\n",
			run("p thdHours\nset thdHours 3\nset tagName"))
		assertEquals(3.0, Cfg.thdHours.get(), 0.0)
		c.findViewById<TextView>(R.id.cmdTb).text = ""
		// "p" alone prints one line per setting.
		assertEquals(Cfg.cfgVals.size, run("p").lines().count { it.isNotEmpty() })
		// Each error is shown in an alert dialog, not in the output area.
		for((cmd, msg) in listOf("zzz" to "Unknown command: zzz", "set foo 1" to "Unknown name: 'foo'",
				"set thdHours abc" to "Failed to analyze commands: For input string: \"abc\"")) {
			run(cmd)
			assertEquals(msg, shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString())
		}
	}
}
