/*
 * Watches the accelerometer's third axis and records a movement time when a reading differs from
 * the last recorded one by at least Cfg.accelThd. startStopMotLtnr registers or unregisters the
 * listener on the main thread, depending on screen state, a running service and whether movement
 * was recent. onSensorChanged handles at most one event per 500 ms; on movement it saves
 * Cfg.lastMovedUtm, notifies the main activity and runs Biz.mainCheck. It then unregisters itself
 * while that movement still counts as recent, with recency judged against checkItvMSec.
 */
package com.belromex.acck

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs

//動きセンサー関連
object MotLtnr :SensorEventListener {
	internal var thisRegdF = false
	private var lastUtm:Long = 0
	private const val initAccel = -100F
	private var lastAccel = initAccel
	private var checkItvMSec = 600000 //仮値（updCheckItv()で更新）

	/** モーションセンサー監視開始or解除 */
	fun startStopMotLtnr(srv:AcckService, onF: Boolean) {
		runInMainTh {
			try {
				val app = srv.applicationContext as App
				// While the screen is off, no service runs or a movement was recent, only a stop
				// request acts; otherwise only a start request acts, and only when thisRegdF shows
				// the listener unregistered.
				if( ! app.screenOnF || app.acckSrv == null || (isRecentlyMoved() && ! Cfg.dbgAccelF.get()) ) {
					if (!onF) {
						stopMotLtnr(srv)
						thisRegdF = false
					}
				} else if (onF && ! thisRegdF) {
					startMotLtnr(srv)
					thisRegdF = true
				}
			} catch (e: Exception) {
				Msg.putsln("Exception in startStopMotLtnr(): ${e.message}",Msg.Typ.Error)
			}
		}
	}

	//動きセンサー開始
	internal fun startMotLtnr(srv: AcckService) {
		if (Cfg.dbgLev.get()>=1)  Msg.putsln("Start motion listener")
		val sensorMgr = srv.getSystemService(Context.SENSOR_SERVICE) as SensorManager
		val accelSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
		//前回値リセット
		lastAccel = initAccel
		sensorMgr.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_NORMAL)
	}

	//動きセンサー停止
	internal fun stopMotLtnr(srv: AcckService) {
		if (Cfg.dbgLev.get()>=1)  Msg.putsln("Stop motion listener")
		val sensorMgr = srv.getSystemService(Context.SENSOR_SERVICE) as SensorManager
		sensorMgr.unregisterListener(this)
	}

	// モーションセンサー
	override fun onSensorChanged(ev: SensorEvent) {
		try {
			onSensorChangedI(ev)
		} catch (e: Exception) {
			Msg.putsln("Exception in onSensorChanged(): ${e.message}",Msg.Typ.Error)
		}
	}

	// モーションセンサー
	private fun onSensorChangedI(ev: SensorEvent) {
		//頻発防止
		val utm = System.currentTimeMillis()
		if (utm < lastUtm+500)  return

		if (ev.sensor.type != Sensor.TYPE_ACCELEROMETER)  return

		lastUtm = utm
		val accel = ev.values[2]
		val accelDiff = abs(accel - lastAccel)
		if (accelDiff < Cfg.accelThd.get())  return

		//初回は基準値の記録のみ
		val accelOld = lastAccel
		lastAccel = accel
		// The first reading after startMotLtnr has reset lastAccel to the -100 sentinel only sets
		// the baseline and is not reported as movement.
		if (accelOld == initAccel)  return

		Cfg.lastMovedUtm.setAndSave(utm)

		if (Cfg.dbgLev.get() >= 1) {
			val dt = unixMSecToDt(Cfg.lastMovedUtm.get()).toStr()
			val accelStr = if (Cfg.dbgAccelF.get())  " (accel=${accel.toDouble().roundAt(4)})" else ""
			Msg.putsln("Motion detected at $dt$accelStr")
		}
		//めいんと通知（前保存）
		val app = Biz.app
		val acti = app.mainActi
		if (acti != null) {
			acti.onMotionDetected()
		}
		if (app.acckSrv != null) {
			if (isRecentlyMoved() && ! Cfg.dbgAccelF.get()) {
				startStopMotLtnr(app.acckSrv!!, false)
			}
			//チェック実行
			Biz.mainCheck()
		}
	}

	override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
		Msg.dbgPutsLn("MotLtnr.onAccuracyChanged() called")
	}

	internal fun isRecentlyMoved():Boolean
	{
		return (System.currentTimeMillis() - Cfg.lastMovedUtm.get() < checkItvMSec)
	}

	//チェック間隔更新
	fun updCheckItv()
	{
		// One tenth of thdHours in milliseconds, capped at ten minutes: 1 hour gives 360000 ms,
		// while 2 hours gives 720000 and is cut to 600000.
		checkItvMSec = (minOf((Cfg.thdHours.get()*60*60*1000/10).toInt(), 600000))  //上限10分
	}
}
