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

	/** Starts the process anew with these values saved in "pref": App.onCreate() loads them.
	 *  srvUrl points at the notification server's stand-in. */
	fun startApp(vararg saved: Pair<String, String>, keepF: Boolean = false): App {
		val app = RuntimeEnvironment.getApplication() as App
		if(!providerF) { Robolectric.setupContentProvider(InitializationProvider::class.java); providerF = true }
		for(v in Cfg.cfgVals) v.fmStr(defaults.getValue(v.name))
		Cfg.appGuid.set(""); Cfg.nextAlarmUtm.set(0); Cfg.lastHbUtm.set(0); Cfg.dsts.clear()
		app.acckSrv = null; app.mainActi = null; MotLtnr.thisRegdF = false
		val ed = app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
		if(!keepF) ed.clear()
		ed.putString("srvUrl", Stub.url)
		for((k, v) in saved) ed.putString(k, v)
		ed.commit()
		appName = null; app.valsLoadedF = false
		app.onCreate()
		return app
	}

	/** What Android does after startForegroundService: the service created and started. Its
	 *  periodic work runs a first main check at once: this returns when that check is done. */
	fun startService() = mainCheck { Robolectric.buildService(AcckService::class.java).create().startCommand(0, 1) }

	/** Runs what triggers a main check until the check ends, which it does by storing the battery level. */
	fun <T> mainCheck(trigger: () -> T): T {
		Cfg.batteryR.set(-2)
		val ret = trigger()
		waitUntil { Cfg.batteryR.get() != -2 }
		return ret
	}

	fun idle() = shadowOf(Looper.getMainLooper()).idle()

	/** Runs the main looper until cond holds (work on other threads posts back to it). */
	fun waitUntil(ms: Long = 10_000, what: () -> String = { "" }, cond: () -> Boolean) {
		val end = System.currentTimeMillis() + ms
		while(true) {
			idle()
			if(cond()) return
			check(System.currentTimeMillis() < end) { "timed out " + what() }
			Thread.sleep(20)
		}
	}
}

// The notification server's stand-in, started by its README command on a free port.
object Stub {
	private val lines = mutableListOf<String>()
	val url: String by lazy {
		val p = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/NfyServer.java", "0")
			.redirectErrorStream(true).start()
		Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
		val rd = p.inputStream.bufferedReader(Charsets.UTF_8)
		val first = rd.readLine()
		Thread { rd.forEachLine { synchronized(lines) { lines.add(it) } } }.apply { isDaemon = true }.start()
		first.substringAfter("on ")
	}
	fun mark() = synchronized(lines) { lines.size }

	/** What the stand-in printed since mark, once it holds text. */
	fun waitFor(mark: Int, text: String): String {
		var out = ""
		Host.waitUntil(what = { "waiting for '$text' in:\n$out\n-- log:\n${Msg.readEntireLog()}" }) { out = synchronized(lines) { lines.drop(mark).joinToString("\n") }; out.contains(text) }
		return out
	}
}
