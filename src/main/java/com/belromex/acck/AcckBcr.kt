/*
 * Handles screen-on, screen-off and unlock broadcasts. It records the screen state and the
 * last-movement time, and starts or stops the motion listener while the service runs. On unlock it
 * runs the main check. On every handled action it lets AcckAlarmMgr schedule an overdue alarm
 * again.
 */
package com.belromex.acck

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

////////// 定期的なアラームを除く、各種ACTIONインテントの受信

class AcckBcr: BroadcastReceiver() {
	override fun onReceive(ctx: Context, itt: Intent) {
		// Exceptions are logged instead of escaping, so a failure in one handler does not crash
		// the receiver.
		try {
			onReceiveI(ctx, itt)
		} catch(e: Exception) {
			Msg.putsln("Exception in ${AcckBcr::class.java.simpleName}.onReceive(): ${e.message}", Msg.Typ.Error)
		}
	}

	private fun onReceiveI(ctx: Context, itt: Intent) {
		when(itt.action) {
			Intent.ACTION_SCREEN_ON -> {
				// 画面点灯
				if(Cfg.dbgLev.get() >= 1) Msg.putsln("Screen on")
				val app = ctx.applicationContext as App
				app.screenOnF = true

				// 次回アラームを過ぎていれば、この場で再設定する
				AcckAlarmMgr(ctx).checkAlarm()

				// acckSrv is null when the service is not running, so in that case the motion
				// listener is neither started nor stopped.
				app.acckSrv?.let { MotLtnr.startStopMotLtnr(it, true) }
			}

			Intent.ACTION_SCREEN_OFF -> {
				// 画面消灯
				if(Cfg.dbgLev.get() >= 1) Msg.putsln("Screen off")
				val app = ctx.applicationContext as App
				app.screenOnF = false
				AcckAlarmMgr(ctx).checkAlarm()

				app.acckSrv?.let { MotLtnr.startStopMotLtnr(it, false) }
			}

			Intent.ACTION_USER_PRESENT -> {
				// ロック解除時
				if(Cfg.dbgLev.get() >= 1) Msg.putsln("User present")
				Cfg.lastMovedUtm.setAndSave(System.currentTimeMillis())
				Biz.mainCheck()
				AcckAlarmMgr(ctx).checkAlarm()
			}

			else -> {
				Msg.putsln("AcckBcr: Unknown intent: ${itt.action}", Msg.Typ.Error)
			}
		}
	}
}
