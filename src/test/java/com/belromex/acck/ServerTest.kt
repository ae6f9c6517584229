/*
 * Drives the main screen's jobs that reach the notification server run by Stub, and checks what
 * that server prints. Adding or editing a contact asks the server to mail a six-digit code, which
 * is read back from Stub's output and typed into the DstDlg dialog held by the Dlg wrapper. Other
 * tests cover deleting contacts, the test notice, registering and deleting the source, notices
 * sent by a main check, log lines sent to the server, and how a refused reply is reported.
 * Stub.mark is taken before each action so that only output from that action is searched.
 */
package com.belromex.acck

import android.app.AlertDialog
import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import kotlinx.coroutines.runBlocking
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

// The jobs that go through the notification server, run against its stand-in.
@RunWith(RobolectricTestRunner::class)
class ServerTest {
	private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup()
	/**
	 * The idle runs what the click posted to the main looper.
	 */
	private fun MainActivity.click(id: Int) { findViewById<Button>(id).performClick(); Host.idle() }
	private fun yes() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle() }

	private class Dlg(a: MainActivity) {
		/**
		 * The !! fails if the contact dialog is not showing.
		 */
		val d = (a.supportFragmentManager.findFragmentByTag("dst_add_dlg") as DstDlg).dialog!!
		fun eb(id: Int) = d.findViewById<EditText>(id)
		fun btn(id: Int) = d.findViewById<Button>(id)
		/** Asks for the code for addr; gives the code that the stand-in mailed. */
		fun askCode(addr: String): String {
			eb(R.id.emailEb).setText(addr)
			// Marked before the click so that only this mail's output is searched.
			val mark = Stub.mark()
			btn(R.id.cfmBtn).performClick()
			val out = Stub.waitFor(mark, "確認コードは")
			assertTrue(out.contains("To: $addr"))
			// The code is the six digits in the mailed text.
			return Regex("確認コードは (\\d{6}) です").find(out)!!.groupValues[1]
		}
		fun typeCode(code: String) {
			// Retyped until OK turns on, since the code check may finish only after the server has
			// replied.
			Host.waitUntil { eb(R.id.cfmEb).setText(code); btn(R.id.dst_okBtn).isEnabled }
		}
	}

	@Test
	fun contactAddedAfterMailedCodeConfirmed() {
		val app = Host.startApp()
		val ctl = main()
		val a = ctl.get()
		a.click(R.id.dstAddBtn)
		val dlg = Dlg(a)
		dlg.typeCode(dlg.askCode("a@example.com"))
		dlg.btn(R.id.dst_okBtn).performClick()
		assertEquals("連絡先 a@example.com を登録しました", ShadowToast.getTextOfLatestToast())
		assertEquals("a@example.com", (a.findViewById<LinearLayout>(R.id.dstsList).getChildAt(0) as Button).text.toString())
		assertTrue(a.findViewById<Button>(R.id.startBtn).isEnabled)
		// Pausing the activity writes the contacts to "pref".
		ctl.pause()
		assertEquals("a@example.com", app.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("dst_0", null))
	}

	@Test
	fun contactRefusedOnBadAddressWrongCodeAndFourthMailButEditedWithThree() {
		Host.startApp("dst_0" to "a@example.com", "dst_1" to "b@example.com")
		val a = main().get()
		a.click(R.id.dstAddBtn)
		var dlg = Dlg(a)
		// An address that fails the format check is refused before any mail is sent.
		dlg.eb(R.id.emailEb).setText("abc")
		dlg.btn(R.id.cfmBtn).performClick()
		assertEquals("電子メールアドレスの形式が正しくありません。", ShadowToast.getTextOfLatestToast())
		val code = dlg.askCode("c@example.com")
		// A code that is sure to differ from the real one.
		val wrong = if(code == "123456") "654321" else "123456"
		Host.waitUntil { dlg.eb(R.id.cfmEb).setText(wrong); ShadowToast.getTextOfLatestToast() == "確認コードが一致しません。" }
		// After four more wrong tries, even the right code is refused because the limit on tries
		// has been passed.
		repeat(4) { dlg.eb(R.id.cfmEb).setText(wrong) }
		dlg.eb(R.id.cfmEb).setText(code)
		assertEquals("試行回数の制限を超えました。キャンセルしてください。", ShadowToast.getTextOfLatestToast())
		assertFalse(dlg.btn(R.id.dst_okBtn).isEnabled)

		// Added directly so that the list holds three contacts.
		Cfg.addDst(Dst("c@example.com"))
		dlg.btn(R.id.dst_cancelBtn).performClick()
		a.click(R.id.dstAddBtn)
		dlg = Dlg(a)
		dlg.eb(R.id.emailEb).setText("d@example.com")
		dlg.btn(R.id.cfmBtn).performClick()
		assertEquals("電子メールアドレスは３つまでしか登録できません。", ShadowToast.getTextOfLatestToast())

		dlg.btn(R.id.dst_cancelBtn).performClick()
		val list = a.findViewById<LinearLayout>(R.id.dstsList)
		// Editing an existing contact is allowed with three stored, and the new address takes that
		// contact's place, keeping the order.
		list.getChildAt(0).performClick(); Host.idle()
		dlg = Dlg(a)
		dlg.typeCode(dlg.askCode("d@example.com"))
		dlg.btn(R.id.dst_okBtn).performClick()
		assertEquals(listOf("d@example.com", "b@example.com", "c@example.com"), Cfg.dsts.map { it.str })
		assertEquals("d@example.com", (list.getChildAt(0) as Button).text.toString())
	}

	@Test
	fun contactEditedRegisteredAndDeleted() {
		Host.startApp("dst_0" to "a@example.com", "srvRungF" to "true")
		val ctl = main()
		var a = ctl.get()
		var list = a.findViewById<LinearLayout>(R.id.dstsList)
		list.getChildAt(0).performClick(); Host.idle()
		// The dialog fragment is restored after recreation, so Dlg is built from the new activity.
		a = ctl.recreate().get()  // the screen turns while the contact is open
		list = a.findViewById(R.id.dstsList)
		var dlg = Dlg(a)
		assertEquals("a@example.com", dlg.eb(R.id.emailEb).text.toString())
		dlg.typeCode(dlg.askCode("c@example.com"))
		val mark = Stub.mark()
		dlg.btn(R.id.dst_okBtn).performClick()
		// Because srvRungF is set, saving the edit registers the source again with only the new
		// address.
		assertTrue(Stub.waitFor(mark, "registered").contains("mails=[c@example.com]"))
		assertEquals(listOf("c@example.com"), Cfg.dsts.map { it.str })

		list.getChildAt(0).performClick(); Host.idle()
		dlg = Dlg(a)
		dlg.btn(R.id.dst_delBtn).performClick(); Host.idle()
		// Choosing No deletes nothing and leaves the contact dialog open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); Host.idle()
		assertEquals(listOf("c@example.com"), Cfg.dsts.map { it.str })
		assertTrue(dlg.d.isShowing)
		dlg.btn(R.id.dst_delBtn).performClick(); Host.idle()
		yes()
		assertEquals("連絡先 c@example.com を削除しました", ShadowToast.getTextOfLatestToast())
		assertEquals(0, Cfg.dsts.size)
		assertEquals(0, list.childCount)
	}

	@Test
	fun testNoticeSentOnlyAfterYes() {
		Host.startApp("dst_0" to "a@example.com")
		val ctl = main()
		var a = ctl.get()
		val mark = Stub.mark()
		a.click(R.id.testBtn)
		// Answering No to the first question sends no notice.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); Host.idle()
		a.findViewById<EditText>(R.id.tagEb).setText("母の電話")
		a.click(R.id.testBtn)
		a = ctl.recreate().get()  // the screen turns while the question is shown
		// The question is restored as a fragment after recreation and still has its title.
		val ask = (a.supportFragmentManager.findFragmentByTag("yes_no_dlg") as SimpleDlg).dialog as AlertDialog
		assertEquals("テスト連絡", shadowOf(ask).title)
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle()
		val out = Stub.waitFor(mark, "テスト送信　「母の電話」は")
		// The notice uses the tag typed before it, not the default tag name.
		assertFalse(out.contains("「robolectric」"))
	}

	@Test
	fun sourceRegisteredAtStartAndOnChangeDeletedAtEnd() {
		val app = Host.startApp("dst_0" to "a@example.com")
		val a = main().get()
		var mark = Stub.mark()
		a.click(R.id.startBtn)
		Host.startService()
		val out = Stub.waitFor(mark, "registered")
		val srcId = Regex("--- source (\\d+) registered").find(out)!!.groupValues[1]
		// The srcId is stored from the reply callback, so this waits for it.
		Host.waitUntil { Cfg.srcId.toStr() == srcId }
		assertEquals(srcId, app.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("srcId", null))

		mark = Stub.mark()
		// The value is committed when focus leaves; 3 hours is sent as 10800 seconds.
		a.findViewById<EditText>(R.id.thdEb).run { requestFocus(); setText("3"); clearFocus() }
		assertTrue(Stub.waitFor(mark, "registered").contains("thdSecs=10800"))

		mark = Stub.mark()
		a.click(R.id.endBtn)
		// End deletes the source under the same id.
		assertTrue(Stub.waitFor(mark, "deleted").contains("--- source $srcId deleted"))
	}

	@Test
	fun mainCheckSendsHeartbeatAndNotices() {
		// Still for 3 hours with a 2-hour threshold gives one notice, and the past date makes a
		// periodic report due on the first check.
		Host.startApp("dst_0" to "a@example.com", "thdHours" to "2",
			"lastMovedUtm" to (System.currentTimeMillis() - 3 * 3600_000).toString(), "periDays" to "1", "nextPeriDt" to "2020-01-01 00:00:00")
		var mark = Stub.mark()
		Host.startService()
		var out = Stub.waitFor(mark, "定期報告")
		for(s in listOf("--- heartbeat", "・不使用の連絡\nX-Warn: 1", "To: a@example.com", "から使用されていません。", "ACCK・定期報告"))
			// The piece is passed as the message, so a failure names the missing text.
			assertTrue(s, out.contains(s))
		assertEquals(1, Cfg.quietNfiCnt.get())

		mark = Stub.mark()
		// Movement now makes the next check send the resumption notice and reset the count.
		Cfg.lastMovedUtm.set(System.currentTimeMillis())
		Host.mainCheck { Biz.mainCheck() }
		out = Stub.waitFor(mark, "使用再開の連絡")
		assertTrue(out.contains("X-Warn: 0"))
		assertEquals(0, Cfg.quietNfiCnt.get())
	}

	@Test
	fun httpLogLineReachesServer() {
		Host.startApp()
		val mark = Stub.mark()
		// HttpMsg lines are sent to the server as well as logged.
		Msg.putsln("サーバーへのログ", Msg.Typ.HttpMsg)
		assertTrue(Stub.waitFor(mark, "--- log").contains("サーバーへのログ"))
	}

	@Test
	fun refusedReplyGivesFalse() {
		Host.startApp()
		// An unknown command gives false; "msg" with a text is accepted.
		assertFalse(runBlocking { HttpSender.sendReqAsync("no_such_cmd") })
		assertTrue(runBlocking { HttpSender.sendReqAsync("msg", "x") })
	}
}
