/*
 * Runs as periodic WorkManager work that calls Biz.mainCheck as a second trigger beside the alarm,
 * and logs any exception.
 */
package com.belromex.acck

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

class AcckWorker(ctx: Context, params: WorkerParameters): Worker(ctx, params) {

	////////// 定期的な呼び出し

	override fun doWork(): Result {
		try {
			if(Cfg.dbgLev.get() >= 1) Msg.putsln("Do work", Msg.Typ.HttpMsg)
			Biz.mainCheck()
		} catch(e: Exception) {
			Msg.putsln("Exception in doWork(): ${e.message}", Msg.Typ.Error)
		}
		// Success is returned even after an exception, so WorkManager does not retry this run, and
		// the periodic schedule goes on.
		return Result.success()
	}

	override fun onStopped() {
		if(Cfg.dbgLev.get() >= 1) Msg.putsln("Work stopped", Msg.Typ.HttpMsg)
	}
}
