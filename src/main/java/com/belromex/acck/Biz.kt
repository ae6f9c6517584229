/*
 * Runs the periodic monitoring check through the App instance set in App.onCreate. mainCheck saves
 * settings first, then continues only if a service is registered. The async part restarts the
 * motion listener, decides on moved or motionless notifications, sends a heartbeat if email is set
 * up and sends periodic notifications when due. Finally it stores the battery level.
 */
package com.belromex.acck

import android.content.Context
import android.os.BatteryManager
import com.belromex.acck.Msg.putsln
import java.time.LocalDateTime

object Biz {
	/**
	 * Reading this before App.onCreate assigns it throws UninitializedPropertyAccessException.
	 */
	lateinit var app: App

	fun mainCheck() {
		if (Cfg.dbgLev.get() >= 1) {
			putsln("Main check")
		}
		Cfg.saveVals(app)
		val srv = app.acckSrv
		if (srv == null) {
			if (Cfg.dbgLev.get() >= 1) {
				putsln("Main check: srv null")
			}
		} else {
			callSuspendFun { mainCheckAsync(srv) }
		}
	}

	private suspend fun mainCheckAsync(srv: AcckService) {
		val curDt = LocalDateTime.now()

		MotLtnr.startStopMotLtnr(srv, true)

		quietNfyAsync(curDt, srv)

		if (Cfg.emailExistF.get()) {
			NfySender.sendHbAsync()
		}

		// A periDays of 0.0 turns periodic notifications off. nextPeriDt only advances after a
		// successful send, so a failed send is retried on the next check.
		val periOffF = Cfg.periDays.get() == 0.0
		if (!periOffF && Cfg.nextPeriDt.get().compareTo(curDt) <= 0) {
			if (NfySender.sendNfysAsync(NfySender.Typ.PeriNfy, srv)) {
				Cfg.setNextPeriDt(curDt)
			}
		}

		val bm = srv.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
		// Battery capacity as a whole percentage.
		val battPct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
		Cfg.batteryR.setAndSave(battPct)
	}

	private suspend fun quietNfyAsync(curDt: LocalDateTime, ctx: Context) {
		val msecs = Cfg.lastMovedUtm.get()
		val lastDt = unixMSecToDt(msecs)

		// Hours are converted to seconds, e.g. thdHours 2 gives 7200.
		val thdSecs = Cfg.thdHours.get() * 60.0 * 60
		val passedSecs = secondsFrom(curDt, lastDt)

		var excluSecs = excludedSeconds(lastDt, curDt)

		val qCnt = Cfg.quietNfiCnt.get()

		// Motion within the threshold sends a "moved" notification and resets the count, but only
		// if motionless notices were already sent.
		if (passedSecs < thdSecs) {
			if (qCnt <= 0) {
				// just moved: do nothing
			} else {
				if (NfySender.sendNfysAsync(NfySender.Typ.MovedNfy, ctx)) {
					Cfg.quietNfiCnt.setAndSave(0, ctx)
				}
			}
		} else {
			// The waiting time grows with the count, with excluded seconds removed first. With a
			// threshold of 7200, counts 0, 1 and 2 need 7200, 14400 and 21600 seconds, and the
			// count rises only on a successful send, so at most three are sent.
			if (passedSecs - excluSecs < thdSecs * (qCnt + 1)) {
				// not yet expired
			} else {
				if (qCnt < 3) {
					if (NfySender.sendNfysAsync(NfySender.Typ.MotionlessNfy, ctx)) {
						Cfg.quietNfiCnt.setAndSave(Cfg.quietNfiCnt.get() + 1, ctx)
					}
				}
			}
		}
	}

	fun activityExists(): Boolean {
		return app.mainActi != null
	}
}
