/*
 * Runs the sticky foreground service that keeps monitoring going. onCreate marks it running in Cfg
 * and App, schedules the wake-up alarm and registers AcckBcr for screen and unlock broadcasts. On
 * some API levels it also enqueues one periodic AcckWorker as a second trigger for Biz.mainCheck.
 * onStartCommand posts the notification the service runs in the foreground with. onDestroy undoes
 * these steps in turn and, when an activity exists, tells the user through toasts.
 */
package com.belromex.acck

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.widget.Toast

import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.TimeUnit

////////// フォアグランドサービス

class AcckService: Service() {
	private val workTag1 = "AcckWork"
	/**
	 * This is AcckWorker's fully qualified class name, which WorkManager adds as a tag to requests
	 * for that worker, so works enqueued without workTag1 are found too.
	 */
	private val workTag2 = "com.belromex.acck.AcckWorker"

	private lateinit var app: App
	private lateinit var acckBcr: AcckBcr

	override fun onCreate() {
		super.onCreate()
		if(Cfg.dbgLev.get() >= 1) Msg.putsln("Start service")
		assertMainThread()
		val ctx = this
		app = application as App
		Cfg.srvRungF.set(true)
		app.acckSrv = ctx
		// The call is non-forced, so an alarm already recorded in Cfg.nextAlarmUtm is kept rather
		// than scheduled again.
		AcckAlarmMgr(ctx).regAlarm(false)
		regAcckBcr()

		// The same API-level condition guards destroyWork, so creating and cancelling the work
		// stay paired.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			createWork()
		}
		app.mainActi?.enButtons()

		regSrcParams(false, ctx)

		// The first main check runs 10 s (10000 ms) after the service starts.
		runAfter(10_000) {
			Biz.mainCheck()
		}

		if(Biz.activityExists()) {
			SimpleDlg(SimpleDlg.Typ.Ok, null,
				"モニタリングを開始します。\n" +
				"このアプリの「サービス」機能が開始され、モニタリングを終了するまで、アプリを閉じても続行されます。",
				{ }).show(app.mainActi!!.supportFragmentManager, "ok_dlg")
		}
		if(Cfg.dbgLev.get() >= 1) {
			val tsb = StringBuilder()
			strPermis(tsb, ctx)
			Msg.putsln(tsb.toString())
		}
	}

	override fun onDestroy() {
		if(Cfg.dbgLev.get() >= 1) Msg.putsln("End service")
		assertMainThread()
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			destroyWork()
		}
		unregBcrs()
		AcckAlarmMgr(this).unregAlarm()
		stopSelf()
		// A false flag means an earlier onDestroy already cleared it; the warning is logged and
		// teardown continues.
		if(!Cfg.srvRungF.get()) { Msg.putsln("AcckService.onDestroy() calld duplicately", Msg.Typ.Warning) }
		Cfg.srvRungF.set(false)
		app.acckSrv = null
		app.mainActi?.enButtons()

		MotLtnr.startStopMotLtnr(this, false)

		if(Biz.activityExists()) {
			showToast(this, "モニタリングを終了します。", Msg.Typ.StdMsg, Toast.LENGTH_SHORT)
			showToast(this, "「サービス」機能を終了しました。", Msg.Typ.StdMsg, Toast.LENGTH_SHORT)
		}
		super.onDestroy()
	}

	override fun onBind(intent: Intent?): IBinder? {
		Msg.dbgPutsLn("AcckService.onBind() called")
		return null
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		Msg.dbgPutsLn("AcckService.onStartCommand() called")
		val ctx = this

		// ↓、フォアグランド用の通知処理
		val ittMainActi = Intent(ctx, MainActivity::class.java)
		ittMainActi.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
		val pitt = PendingIntent.getActivities(ctx, 0, arrayOf(ittMainActi), PendingIntent.FLAG_IMMUTABLE)

		val chId = "AcckServiceChannel"
		val builder = Notification.Builder(ctx, chId)
			.setSmallIcon(R.drawable.acck_small_icon)
			.setContentIntent(pitt)
			.setVisibility(Notification.VISIBILITY_SECRET)

		// IMPORTANCE_LOW and VISIBILITY_SECRET keep the notification quiet and off the lock
		// screen.
		val channel = NotificationChannel(chId, "${appName}のチャネル", NotificationManager.IMPORTANCE_LOW)
		channel.description = "${appName}のメイン通知チャネル"
		val manager = getSystemService(NotificationManager::class.java)
		manager.createNotificationChannel(channel)

		val notification = builder.build()
		// Notification id 1200 ties the service to this notification, and START_STICKY asks the
		// system to recreate the service after killing it, which runs onCreate again.
		startForeground(1200, notification)
		// ↑、フォアグランド用の通知処理
		return Service.START_STICKY
	}

	private fun regAcckBcr() {
		acckBcr = AcckBcr()
		val itf = IntentFilter()
		itf.addAction(Intent.ACTION_SCREEN_ON)
		itf.addAction(Intent.ACTION_SCREEN_OFF)
		itf.addAction(Intent.ACTION_USER_PRESENT)
		// On API 33 and up RECEIVER_NOT_EXPORTED is passed, and system broadcasts such as screen
		// on and off are still delivered; below that the flag is 0.
		val rcvFlags = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Context.RECEIVER_NOT_EXPORTED else 0
		registerReceiver(acckBcr, itf, rcvFlags)
	}

	private fun unregBcrs() {
		unregisterReceiver(acckBcr)
	}

	private fun createWork() {
		val wmgr = WorkManager.getInstance(this)
		// Leftover works with either tag are cancelled first, so that after the enqueue exactly
		// one is expected, as checked below.
		checkExiWorks(wmgr)

		// Integer division turns seconds into minutes, and the result is raised to 15, the
		// shortest period WorkManager accepts: 600 s gives 10, raised to 15, while 3600 s gives
		// 60.
		var itvMnt = Cfg.alarmItv.get() / 60L	// →分
		val minMnt = 15L	// →最小15分

		if(itvMnt < minMnt) {
			itvMnt = minMnt
		}
		wmgr.enqueue(PeriodicWorkRequest.Builder(AcckWorker::class.java, itvMnt, TimeUnit.MINUTES).addTag(workTag1).build())
		if(Cfg.dbgLev.get() >= 1) Msg.putsln("Enqueued work (itvMnt=$itvMnt minMnt=$minMnt)")

		val numExiWork = numExiWorks(wmgr)
		if(numExiWork != 1) { Msg.putsln("Number of work is $numExiWork", Msg.Typ.Warning) }
	}

	private fun destroyWork() {
		val wmgr = WorkManager.getInstance(this)
		wmgr.cancelAllWorkByTag(workTag1)
		if(Cfg.dbgLev.get() >= 1) Msg.putsln("Cancelled work")

		val numExiWork = numExiWorks(wmgr)
		if(numExiWork != 0) { Msg.putsln("Number of work is $numExiWork (del)", Msg.Typ.Warning) }

		// 残っている作業があれば、再度キャンセルする
		checkExiWorks(wmgr)
	}

	private fun checkExiWorks(wmgr: WorkManager) {
		var foundF = false
		// get() blocks until WorkManager returns the list; every listed work is logged, whatever
		// its tags.
		for(workInfo in getWorkInfos(wmgr).get()) {
			Msg.putsln("Existing work: tags=${workInfo.tags} state=${workInfo.state}", Msg.Typ.Warning)
			if(workInfo.tags.contains(workTag1) || workInfo.tags.contains(workTag2)) {
				foundF = true
			}
		}
		if(foundF) {
			wmgr.cancelAllWorkByTag(workTag1)
			wmgr.cancelAllWorkByTag(workTag2)
		}
	}

	private fun numExiWorks(wmgr: WorkManager): Int {
		var num = 0
		for(workInfo in getWorkInfos(wmgr).get()) {
			Msg.putsln("Existing work: tags=${workInfo.tags} state=${workInfo.state}", Msg.Typ.Warning)
			if(workInfo.tags.contains(workTag1) || workInfo.tags.contains(workTag2)) {
				num++
			}
		}
		return num
	}

	private fun getWorkInfos(wmgr: WorkManager): ListenableFuture<List<WorkInfo>> {
		// CANCELLED is not among these states, so cancelled works are left out of both the check
		// and the count.
		val states = listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED, WorkInfo.State.BLOCKED, WorkInfo.State.RUNNING)
		val wmq = WorkQuery.Builder.fromStates(states).build()
		return wmgr.getWorkInfos(wmq)
	}
}
