/*
 * Runs the monitoring path end to end in Robolectric: Start on the main screen, the service as
 * Android would start it, and then the alarm, screen receiver, periodic work and motion listener
 * it sets up. The helpers read these from Robolectric shadows of the app's system services, so
 * each test can check what is registered after start, after end, or after a broadcast or sensor
 * event. start() saves one contact so Start can be pressed, and Host.mainCheck waits for each
 * check to finish, which is when it stores the battery level. Other tests cover repeated quiet
 * notices, excluded hours, periodic reports, and how screen off, screen on and unlock affect the
 * alarm and the listener.
 */
package com.belromex.acck

import android.app.AlarmManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class MonitoringTest {
	/**
	 * One hour in milliseconds, the unit lastMovedUtm and nextAlarmUtm use.
	 */
	private val hour = 3600_000L
	private fun now() = System.currentTimeMillis()
	private fun alarms() = shadowOf(Biz.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
	/**
	 * Only work that has not finished counts, so cancelled work drops out.
	 */
	private fun works() = WorkManager.getInstance(Biz.app).getWorkInfosByTag("AcckWork").get().filter { !it.state.isFinished }
	private fun acckBcrs() = shadowOf(Biz.app).registeredReceivers.filter { it.broadcastReceiver is AcckBcr }
	private fun sensorMgr() = Biz.app.getSystemService(SensorManager::class.java)
	private fun sensors() = shadowOf(sensorMgr())
	/**
	 * Moves the main looper's clock forward by ms and runs the tasks that fall due.
	 */
	private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
	private fun MainActivity.enabled(id: Int) = findViewById<Button>(id).isEnabled

	/** Start pressed with a contact, then the service started as Android would. */
	private fun start(vararg saved: Pair<String, String>): Pair<MainActivity, org.robolectric.android.controller.ServiceController<AcckService>> {
		val app = Host.startApp("dst_0" to "a@example.com", *saved)
		val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
		a.findViewById<Button>(R.id.startBtn).performClick()
		// The click only asks Android to start the service; Host.startService then creates it and
		// waits for its first check.
		assertEquals(AcckService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
		return a to Host.startService()
	}

	@Test
	fun startRunsServiceAlarmReceiverWorkAndNotification() {
		val (a, srv) = start()
		assertTrue(Cfg.monitoringF.get() && Cfg.srvRungF.get())
		assertTrue(Cfg.nextAlarmUtm.get() > now())
		// Exactly one alarm must be set, and it must target AlarmBcr.
		assertEquals(AlarmBcr::class.java.name, shadowOf(alarms().single().operation).savedIntent.component!!.className)
		assertTrue(acckBcrs().single().intentFilter.run { hasAction(Intent.ACTION_SCREEN_ON) && hasAction(Intent.ACTION_SCREEN_OFF) && hasAction(Intent.ACTION_USER_PRESENT) })
		assertEquals(1, works().size)
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("モニタリングを開始します。"))
		assertEquals(1200, shadowOf(srv.get()).lastForegroundNotificationId)
		// Ten seconds later the check must have run, and after it End is enabled and Start is not.
		Host.mainCheck { later(10_000) }
		assertEquals(listOf(false, true), listOf(a.enabled(R.id.startBtn), a.enabled(R.id.endBtn)))
	}

	@Test
	fun endStopsServiceAndRemovesWorkReceiverAndAlarm() {
		// The motion listener can register only when an accelerometer exists.
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
		val (a, srv) = start("lastMovedUtm" to (now() - hour).toString())
		assertTrue(sensors().hasListener(MotLtnr))
		a.findViewById<Button>(R.id.endBtn).performClick()
		assertFalse(Cfg.monitoringF.get())
		assertEquals(AcckService::class.java.name, shadowOf(Biz.app).nextStoppedService.component!!.className)
		// Destroys the service as Android would after the stop request; the cleanup checked below
		// happens only then.
		srv.destroy()
		Host.idle()
		assertFalse(Cfg.srvRungF.get() || sensors().hasListener(MotLtnr))
		assertEquals(0L, Cfg.nextAlarmUtm.get())
		assertEquals(listOf(0, 0, 0), listOf(alarms().size, acckBcrs().size, works().size))
		assertEquals("「サービス」機能を終了しました。", ShadowToast.getTextOfLatestToast())
		// The buttons are updated on a delay, so they are read a second later.
		later(1000)
		assertEquals(listOf(true, false), listOf(a.enabled(R.id.startBtn), a.enabled(R.id.endBtn)))
	}

	@Test
	fun motionlessNoticesNeedAThresholdEachAndStopAtThree() {
		// The last movement was 5 hours ago with a 2-hour threshold, so the service's first check
		// sends one notice.
		start("thdHours" to "2", "lastMovedUtm" to (now() - 5 * hour).toString())
		assertEquals(1, Cfg.quietNfiCnt.get())
		Host.mainCheck { Biz.mainCheck() }
		// Two thresholds, 2 and 4 hours, have passed in 5 hours, so one more check reaches 2 and
		// the next stays there until a third threshold passes.
		assertEquals(2, Cfg.quietNfiCnt.get())
		Host.mainCheck { Biz.mainCheck() }
		assertEquals(2, Cfg.quietNfiCnt.get())
		Cfg.lastMovedUtm.set(now() - 30 * hour)
		// After 30 hours, repeated checks stop at 3.
		repeat(2) { Host.mainCheck { Biz.mainCheck() } }
		assertEquals(3, Cfg.quietNfiCnt.get())
	}

	@Test
	fun excludedHoursNotCounted() {
		// The current time in hours, such as 14.5 at 14:30.
		val h = LocalDateTime.now().run { hour + minute / 60.0 }
		// The window runs from 5 hours before now to 3 hours after, for example 09:30 to 17:30 at
		// 14:30; of the 6 still hours only the 1 before the window counts, which is below the
		// 2-hour threshold, so no notice is sent.
		start("thdHours" to "2", "lastMovedUtm" to (now() - 6 * hour).toString(),
			"excFmHour" to toStr((h + 19) % 24), "excToHour" to toStr((h + 3) % 24))
		assertEquals(0, Cfg.quietNfiCnt.get())
		Cfg.excFmHour.set(22.0)
		Cfg.excToHour.set(6.0)
		// With 22 to 6, the span 21:00 to 03:00 the next day holds 5 hours of the window, 22:00 to
		// 03:00.
		assertEquals(5 * 3600L, excludedSeconds(LocalDateTime.of(2026, 1, 1, 21, 0), LocalDateTime.of(2026, 1, 2, 3, 0)))
	}

	@Test
	fun periodicReportWhenDueMovesDateOnAndNoneForZeroDays() {
		// With a 0.5-day interval and a past date, the first check sends a report and moves the
		// date about 12 hours ahead.
		start("periDays" to "0.5", "nextPeriDt" to "2020-01-01 00:00:00", "lastMovedUtm" to now().toString())
		val next = Cfg.nextPeriDt.get()
		assertTrue(next.isAfter(LocalDateTime.now().plusHours(11)) && next.isBefore(LocalDateTime.now().plusHours(13)))
		val mark = Stub.mark()
		// A level that the check must store in Cfg.batteryR.
		shadowOf(Biz.app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57)
		// With 0 days no report may be sent, even though the date is past.
		Cfg.periDays.set(0.0)
		Cfg.nextPeriDt.set(LocalDateTime.of(2020, 1, 1, 0, 0))
		Host.mainCheck { Biz.mainCheck() }
		// Waiting for this line gives the server time to print what both checks sent.
		Host.mainCheck { Msg.putsln("after the check", Msg.Typ.HttpMsg); Biz.mainCheck() }
		assertFalse(Stub.waitFor(mark, "after the check").contains("定期報告"))
		assertEquals(57, Cfg.batteryR.get())
	}

	@Test
	fun motionStoresTimeFlashesMarkerAndChecks() {
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
		val old = now() - hour
		val (a, _) = start("lastMovedUtm" to old.toString())
		assertTrue(sensors().hasListener(MotLtnr))
		// Sends one accelerometer reading with only the z axis set.
		fun post(z: Float) = sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(sensorMgr().getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(0f, 0f, z)).build())
		post(9.8f)
		post(20f)
		// Neither of the first two readings stores a time.
		assertEquals(old, Cfg.lastMovedUtm.get())
		Thread.sleep(510)
		// More than half a second later, a further reading stores the time and runs a check.
		Host.mainCheck { post(11f) }
		assertTrue(Cfg.lastMovedUtm.get() > now() - 5000)
		// The motion marker turns red when movement is found.
		assertEquals(0xFFE53935.toInt(), (a.findViewById<TextView>(R.id.motMark).background as ColorDrawable).color)
		// The listener is removed once movement has been found.
		assertFalse(sensors().hasListener(MotLtnr))
	}

	@Test
	fun screenOffOnAndUnlock() {
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
		start("lastMovedUtm" to (now() - hour).toString())
		fun send(action: String) { Biz.app.sendBroadcast(Intent(action)); Host.idle() }
		// An alarm time 800 seconds in the past, which screen off must leave unchanged.
		val inGrace = now() - 800_000
		Cfg.nextAlarmUtm.set(inGrace)
		send(Intent.ACTION_SCREEN_OFF)
		assertFalse(Biz.app.screenOnF || sensors().hasListener(MotLtnr))
		assertEquals(inGrace, Cfg.nextAlarmUtm.get())
		Cfg.nextAlarmUtm.set(now() - 1000_000)
		// With the alarm 1000 seconds overdue, screen on sets a new one in the future and
		// registers the listener again.
		send(Intent.ACTION_SCREEN_ON)
		assertTrue(Biz.app.screenOnF && sensors().hasListener(MotLtnr))
		assertTrue(Cfg.nextAlarmUtm.get() > now())
		// Unlocking counts as movement and runs a check.
		Host.mainCheck { send(Intent.ACTION_USER_PRESENT) }
		assertTrue(Cfg.lastMovedUtm.get() > now() - 5000)
	}

	@Test
	fun workAndAlarmRunTheCheckAndTheAlarmArmsTheNext() {
		val mark = Stub.mark()
		// With dbgLev 1 the periodic work logs "Do work", so seeing it in the server output shows
		// the work ran.
		start("dbgLev" to "1")
		Stub.waitFor(mark, "Do work")
		val alarm = alarms().single()
		// An alarm time long past, so the firing alarm must set a later one.
		Cfg.nextAlarmUtm.set(1)
		Host.mainCheck { alarm.operation!!.send(); Host.idle() }
		assertTrue(Cfg.nextAlarmUtm.get() > now())
		assertEquals(1, alarms().size)
	}
}
