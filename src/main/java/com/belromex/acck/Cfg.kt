/*
 * Holds the app's settings and working state in one shared object, mostly as ValObj entries
 * registered in cfgVals in declaration order, plus the dsts list of destination strings. loadVals
 * fills every registered entry and then dsts from the "pref" preferences, and saveVals writes them
 * back. addDst, delDst and loadVals all end in dstsUpdd, which keeps emailExistF in step with
 * dsts. The setNextPeriDt pair computes and saves the next periodic check time from periDays.
 */
package com.belromex.acck

import android.content.Context
import android.os.Build
import java.time.LocalDateTime
import java.util.UUID

typealias valTupl = Triple<String, String, (value: String) -> Unit>  //変数の名前,現在値,設定用ラムダ 

object Cfg {
	  // loadVals, saveVals, schValObj and the "p" command walk this list, so only entries built
	  // with it are loaded, saved or found by name.
	  val cfgVals = mutableListOf<ValObj>()
	// common
    val appGuid      = StrVal("appGuid", "", cfgVals)
    val srcId        = IntVal("srcId", 0, cfgVals)
    val thdHours     = DblVal("thdHours", 12.0, cfgVals)
	  val excFmHour    = DblVal("excFmHour", 0.0, cfgVals)
    val excToHour	   = DblVal("excToHour", 0.0, cfgVals)
    val periDays     = DblVal("periDays", 0.0, cfgVals)    //定期チェック周期(日数,0.5は12時間)
    val tagName      = StrVal("tagName", Build.MODEL, cfgVals)
    // Not a ValObj, so it is stored separately under the keys dst_0, dst_1 and so on.
    val dsts         = mutableListOf<Dst>()     //通報先
	// work
	val srvRungF     = BoolVal("srvRungF", false, cfgVals)
    val monitoringF  = BoolVal("monitoringF", false, cfgVals)
    val emailExistF  = BoolVal("emailExistF", false, cfgVals)
    val logFileNo    = IntVal("logFileNo", 0, cfgVals)
	val nextPeriDt   = DtVal("nextPeriDt", LocalDateTime.now(), cfgVals)    //次の定期チェック日時
	val lastMovedUtm = LongVal("lastMovedUtm", System.currentTimeMillis(), cfgVals)    //最終加速度を記録した時刻(Unix Time Millis)	
	    // These two are built without cfgVals, so the loops over cfgVals skip them.
	    val nextAlarmUtm = LongVal("nextAlarmUtm", 0)
	    val lastHbUtm 	 = LongVal("lastHbUtm", 0)    //最後のHBモニタ時刻(Unix Time Millis)	
	val quietNfiCnt  = IntVal("quietNfiCnt", 0, cfgVals)	
	val batteryR     = IntVal("batteryR", -1, cfgVals)	
	// cfg
	val thdHoursMin = DblVal("thdHoursMin", 2.0, cfgVals)    //監視期間の最小値
	val periDaysMin = DblVal("periDaysMin", 0.25, cfgVals)   //定期通報間隔の下限
	val periDaysMax = DblVal("periDaysMax", 100.0, cfgVals)  //定期通報間隔の上限
	val accelThd    = DblVal("accelThd", 0.75, cfgVals)
	val logLenMax   = IntVal("logLenMax", 40 * 1024, cfgVals)  
	// 1800 seconds on API 28 and later, otherwise 60.
	val alarmItv    = IntVal("alarmItv", if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) 30 * 60 else 60, cfgVals)  //単位秒
	// debug
	val dbgLev      = IntVal("dbgLev", 0, cfgVals)
	val dbgShowF    = BoolVal("dbgShowF", false, cfgVals)
	val dbgAccelF   = BoolVal("dbgAccelF", false, cfgVals)
	// server
	val srvUrl      = StrVal("srvUrl", "https://www.notify-host.example/acck/notify.php", cfgVals)  //通報サーバーのURL

    
    fun loadVals(app: App) = synchronized(this) { 
		Msg.putsln("loadVals")
		val sp = app.getSharedPreferences("pref", Context.MODE_PRIVATE)
		for(v in cfgVals) v.setVal(sp)
		// dsts	
		dsts.clear()
		// Reading stops at the first missing index, so entries after a gap are not loaded.
		var i = 0; while(true) {
			val s = sp.getString("dst_${i}", null) ?: break
			dsts.add(Dst(s))
			i++
		}
		// Generated only when still empty, then saved at once so later loads keep the same value.
		if(appGuid.get().isEmpty()) {
			appGuid.setAndSave(UUID.randomUUID().toString(), app)
			Msg.dbgPutsLn("App GUID created: ${appGuid.get()}")
		}
		// dstsUpdd asserts the main thread, so loadVals must run on it.
		dstsUpdd()
	}

	fun saveVals(app: App) = synchronized(this) { 
		val sp = app.getSharedPreferences("pref", Context.MODE_PRIVATE)
		val ed = sp.edit()
		for(v in cfgVals) v.saveVal(ed)
		// After writing the current entries, leftover keys are removed until the first absent one.
		// A list shrunk from 3 to 1 drops dst_1 and dst_2, which loadVals would otherwise read
		// back.
		var i = 0; while(true) {
			val k = "dst_${i}"
			if(i < dsts.size) ed.putString(k, dsts[i].str)
			else if(sp.getString(k, null) != null) ed.remove(k) 
			else break
			i++
		}
		ed.apply()
	}

	fun addDst(dst: Dst) {
		assertMainThread()
		var f = false
		// A matching id only replaces the text. Otherwise the entry is appended.
		for(d in dsts) {if(d.id == dst.id) { d.copyFrom(dst); f = true }}
		if(!f) dsts.add(dst)
		dstsUpdd()
	}

	fun delDst(dst: Dst): Boolean {
		assertMainThread()
		// Returns false when no entry has that id; emailExistF is recomputed either way.
		val ret = dsts.find{ d->d.id == dst.id }?.let { dsts.remove(it); true } ?: false
		dstsUpdd()
		return ret
	}

	private fun dstsUpdd() {
		assertMainThread()
		var f = false
		for(i in 0..dsts.size - 1) if(dsts[i].isMailAddr()) f = true
		emailExistF.set(f)
	}

	//監視しない時刻帯の指定
	fun hasExcludedDur(): Boolean {
		// Equal hours mean no excluded window. The defaults 0.0 and 0.0 give false.
		return excFmHour.get() != excToHour.get()
	}

	//ValObjオブジェクトを返す（無ければnull）
	fun schValObj(name: String): ValObj? {
		assertMainThread()
		for(v in cfgVals) {if(v.name == name) return v}
		return null
	}
	
	fun setNextPeriDt() {
		if(periDays.get() != 0.0) {
			val cur = LocalDateTime.now()
			// Setting it to now forces the loop in the overload to run once, giving now plus
			// periDays.
			nextPeriDt.set(cur)
			setNextPeriDt(cur)
		} else {
			nextPeriDt.set(LocalDateTime.of(2099, 12, 31, 23, 59, 59))
			nextPeriDt.saveVal(Biz.app.acckSrv)
		}
	}

	//定期メール機能: 現在時刻curDt以降の直近の送信予定時刻をnextPeriDtに更新
	fun setNextPeriDt(curDt: LocalDateTime) {
		// Each pass counts from curDt, not from the old value, so one pass with a positive period
		// ends the loop. periDays 0.25 is 21600 seconds, so 10:00 becomes 16:00. A value already
		// after curDt is left as it is and only saved.
		while(nextPeriDt.get() <= curDt) {
			//nextPeriDt = curDt + periDays日間
			val dt = curDt.plus(
				(periDays.get() * 24 * 60 * 60).toLong(), 
				java.time.temporal.ChronoUnit.SECONDS
			)
			nextPeriDt.set(dt)
			Msg.dbgPutsLn("Updated nextPeriDt to ${nextPeriDt.toStr()}")
		}
		nextPeriDt.saveVal(Biz.app.acckSrv)
	}
	
}
