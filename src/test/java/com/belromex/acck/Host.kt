package com.belromex.acck

import android.content.Context
import android.os.Looper
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// What Android does around the app, which Robolectric leaves to the test: a new process, the
// manifest's provider, the main looper running.
object Host {
	private var providerF = false
	private val defaults by lazy { Cfg.cfgVals.associate { it.name to it.toStr() } }

	/** Starts the process anew with these values saved in "pref": App.onCreate() loads them. */
	fun startApp(vararg saved: Pair<String, String>): App {
		val app = RuntimeEnvironment.getApplication() as App
		if(!providerF) { Robolectric.setupContentProvider(InitializationProvider::class.java); providerF = true }
		for(v in Cfg.cfgVals) v.fmStr(defaults.getValue(v.name))
		Cfg.nextAlarmUtm.set(0); Cfg.lastHbUtm.set(0); Cfg.dsts.clear()
		app.acckSrv = null; app.mainActi = null
		val ed = app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().clear()
		for((k, v) in saved) ed.putString(k, v)
		ed.commit()
		appName = null
		app.onCreate()
		return app
	}

	/** Runs the main looper until cond holds (work on other threads posts back to it). */
	fun waitUntil(ms: Long = 10_000, cond: () -> Boolean) {
		val end = System.currentTimeMillis() + ms
		while(true) {
			shadowOf(Looper.getMainLooper()).idle()
			if(cond()) return
			check(System.currentTimeMillis() < end) { "timed out" }
			Thread.sleep(20)
		}
	}
}
