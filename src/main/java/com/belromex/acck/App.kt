/*
 * Sets up process-wide state when the application starts. It registers itself in Biz, records the
 * main thread id, files directory and app name, and loads saved settings. If monitoring is
 * enabled, it also starts the monitoring service. The fields acckSrv and mainActi hold the running
 * service and activity so other code can reach or check them. The private WorkManager helpers
 * enqueue or cancel a periodic AcckWorker, and first clear any work already carrying its tags.
 */
package com.belromex.acck

import android.app.Application
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.belromex.acck.Msg.putsln
import com.belromex.acck.Msg.Typ.Warning
import java.util.concurrent.TimeUnit

class App : Application() {
        var screenOnF = false
        var valsLoadedF = false

        var acckSrv: AcckService? = null

        var mainActi: MainActivity? = null

        override fun onCreate() {
                super.onCreate()
                Biz.app = this

                appMainThId = Thread.currentThread().id
                appFilesDir = filesDir.toString()
                // newF is true only while appName is still null, so settings loading and the
                // service start are skipped when it was already set.
                val newF = appName == null
                appName = resources.getString(R.string.app_name)

                putsln("App.onCreate() called: newF=${newF}")

                if (newF) {
                        Cfg.loadVals(this)
                }
                // Set whether or not loading ran this time.
                valsLoadedF = true

                putsln("Start application: newF=${newF} monitoringF=${Cfg.monitoringF.get()}")

                // The service starts only on a fresh initialisation, and only when the saved
                // monitoring flag is on.
                if (newF && Cfg.monitoringF.get()) {
                        startAcckService(this)
                }
        }

        /**
         * Appends debug lines under the given indent, reporting only whether the service and
         * activity references are set, not their contents.
         */
        fun strMembers(sb: StringBuilder, ind: String = "") {
                sb.append("${ind}screenOnF=${screenOnF}\n")
                if (acckSrv != null) {
                        sb.append("${ind}acckSrv exists\n")
                }
                if (mainActi != null) {
                        sb.append("${ind}mainActi exists\n")
                }
        }

        // periodic work with an interval of at least 15 minutes
        private fun createWork() {
                val wm = WorkManager.getInstance(this)

                // Clearing old tagged work first keeps a second periodic job from running
                // alongside the new one.
                checkExiWorks(wm)

                val req = PeriodicWorkRequest.Builder(
                        AcckWorker::class.java,
                        maxOf(Cfg.alarmItv.get() / 60L, 15L),
                        TimeUnit.MINUTES
                ).addTag(workTag1).build()
                wm.enqueue(req)

                if (Cfg.dbgLev.get() >= 1) {
                        putsln("Enqueued work")
                }
        }

        private fun destroyWork() {
                val wm = WorkManager.getInstance(this)
                wm.cancelAllWorkByTag(workTag1)

                if (Cfg.dbgLev.get() >= 1) {
                        putsln("Cancelled work")
                }

                // Run after cancelling, this logs whatever work is still listed and cancels again
                // if any tagged work remains.
                checkExiWorks(wm)
        }

        private fun checkExiWorks(wm: WorkManager) {
                val states = arrayOf(
                        WorkInfo.State.ENQUEUED,
                        WorkInfo.State.SUCCEEDED,
                        WorkInfo.State.FAILED,
                        WorkInfo.State.BLOCKED,
                        WorkInfo.State.RUNNING
                )
                val query = WorkQuery.Builder.fromStates(states.asList()).build()
                var tagFndF = false
                // The query covers every listed state except CANCELLED, so cancelled work is never
                // reported or matched.
                val job = wm.getWorkInfos(query)

                // get() blocks the calling thread until WorkManager returns the list.
                for (obj in job.get()) {
                        putsln("Existing work: tags=${obj.tags} state=${obj.state}", Warning)
                        // WorkRequest.Builder tags each request with the worker's class name, so
                        // workTag2 matches AcckWorker jobs even without workTag1.
                        if (obj.tags.contains(workTag1) || obj.tags.contains(workTag2)) {
                                tagFndF = true
                        }
                }
                // Both tags are cancelled whenever either one matched.
                if (tagFndF) {
                        wm.cancelAllWorkByTag(workTag1)
                        wm.cancelAllWorkByTag(workTag2)
                }
        }

	private val workTag1 = "AcckWork"
	private val workTag2 = "com.belromex.acck.AcckWorker"
}
