/*
 * Keeps one one-shot wake-up alarm scheduled through AlarmManager for AlarmBcr, and records its
 * due time in Cfg.nextAlarmUtm, where 0 means no alarm is set. regAlarm schedules it alarmItv
 * seconds ahead. unregAlarm cancels it and clears the time. checkAlarm schedules it again when the
 * recorded time is long past.
 */
package com.belromex.acck

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

////////// AlarmManagerを使って、Alarmの設定/解除を行なう

class AcckAlarmMgr(private val ctx: Context) {
	private val alarmMgr = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

	////////// AlarmManagerにAcckPendingIttのアラームを設定する。
	//  forceF = 強制的に、次のアラームUTCを計算して設定する
	//  !forceF = サービス開始時に呼ばれる。既存のnextAlarmUtmがなければ、新規作成する。

	fun regAlarm(forceF: Boolean) {
		// A non-forced call keeps an alarm that is already recorded, so a service restart does not
		// push its due time back.
		if(!forceF && Cfg.nextAlarmUtm.get() != 0L) {
			return
		}

		val pendingItt = createPendingItt()
		// alarmItv is in seconds; with 600 the alarm is due 600000 ms from now.
		val alarmUtm = System.currentTimeMillis() + Cfg.alarmItv.get() * 1000

		// ここで起動アラーム(Pendingインテント)を設定する
		alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmUtm, pendingItt)

		// 次回起動アラームをグローバル変数に保存
		Cfg.nextAlarmUtm.set(alarmUtm)
		if(Cfg.dbgLev.get() >= 1) {
			Msg.putsln("Set next alarm at " + unixMSecToDt(Cfg.nextAlarmUtm.get()).toStr(), Msg.Typ.HttpMsg)
		}
	}

	////////// AlarmManagerからAcckPendingIttの設定を削除する。無ければ無視

	fun unregAlarm() {
		alarmMgr.cancel(createPendingItt())
		if(Cfg.dbgLev.get() >= 1) {
			Msg.putsln("Cancelled next alarm at " + unixMSecToDt(Cfg.nextAlarmUtm.get()).toStr(), Msg.Typ.HttpMsg)
		}
		// Resetting to 0 lets the next non-forced regAlarm schedule a new alarm.
		Cfg.nextAlarmUtm.set(0)
	}

	////////// 次回Alarm日時を過ぎているかチェックし、もし過ぎていればAlarmの再登録を行なう。
	//  Cfg.nextAlarmUtmを信用してよいかのチェック。
	//  画面点灯/消灯時などに呼ばれる。本来のアラームが来ないが、次のアラームは大丈夫と思われる状況を調べる。

	fun checkAlarm() {
		val nextUtm = Cfg.nextAlarmUtm.get()

		if(nextUtm != 0L) {
			val curUtm = System.currentTimeMillis()

			// 起動アラームを過ぎて、間隔の半分(最大1時間)が経過していれば、起動アラームなしとみなす
			val x = Math.min(Cfg.alarmItv.get() * 1000 / 2, 1 * 60 * 60 * 1000)

			if(nextUtm + x < curUtm) {
				if(Cfg.dbgLev.get() >= 1) {
					Msg.putsln("Upd next alarm utm fm " + unixMSecToDt(nextUtm).toStr(), Msg.Typ.HttpMsg)
				}
				regAlarm(forceF = true)
			}
		}
	}

	private fun createPendingItt(): PendingIntent {
		val ittRtcWakeup = Intent(ctx, AlarmBcr::class.java)
		// Request code 1041 and the same target class give an equal PendingIntent on every call,
		// so cancel in unregAlarm matches the one that was registered.
		return PendingIntent.getBroadcast(ctx, 1041, ittRtcWakeup, PendingIntent.FLAG_IMMUTABLE)
	}
}
