/*
 * Receives the one-shot wake-up alarm, runs the main check, then schedules the next alarm.
 */
package com.belromex.acck

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlarmBcr: BroadcastReceiver() {
	////////// 起動アラーム処理 →アラーム処理後には必ず、再度アラームを設定する

	override fun onReceive(ctx: Context, itt: Intent) {
		try {
			if(Cfg.dbgLev.get() >= 1) Msg.putsln("AlarmBcr.onReceive() called}", Msg.Typ.HttpMsg)
			Biz.mainCheck()
		} catch(e: Exception) {
			Msg.putsln("Exception in AlarmBcr.onReceive(): ${e.message}", Msg.Typ.Error)
		}
		// A separate try lets the alarm be scheduled again even if mainCheck throws; it is forced
		// because nextAlarmUtm still holds the time that just fired.
		try {
			AcckAlarmMgr(ctx).regAlarm(true)	// 次回アラームを再設定
		} catch(e: Exception) {
			Msg.putsln("Exception at regAlarm() in AlarmBcr.onReceive(): ${e.message}", Msg.Typ.Error)
		}
	}
}
