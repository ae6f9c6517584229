/*
 * Responds to a received broadcast by restarting the monitoring service if the saved flag srvRungF
 * says it was running.
 */
package com.belromex.acck

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belromex.acck.Msg.putsln

class BootReceiver : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
                putsln("Boot notified")
                if (Cfg.srvRungF.get()) {
                        if (Cfg.dbgLev.get() >= 1) {
                                putsln("Restart service")
                        }
                        // Biz.app is already set here, because Application.onCreate runs before
                        // any receiver in the process.
                        startAcckService(Biz.app)
                }
        }
}
