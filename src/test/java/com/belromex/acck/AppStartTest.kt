/*
 * Checks what happens when the process starts, using Host.startApp to restart it with chosen saved
 * values. Saved settings and contacts must be loaded into Cfg, a guid made once and kept after a
 * restart, and AcckService started again only when monitoring or the service was running before.
 */
package com.belromex.acck

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
	@Test
	fun savedSettingsLoadedAndGuidMadeOnce() {
		val app = Host.startApp("thdHours" to "5", "tagName" to "母の電話", "dst_0" to "a@example.com")
		assertEquals(5.0, Cfg.thdHours.get(), 0.0)
		assertEquals("母の電話", Cfg.tagName.get())
		assertEquals(listOf("a@example.com"), Cfg.dsts.map { it.str })
		assertTrue(Cfg.emailExistF.get())
		val guid = Cfg.appGuid.get()
		assertTrue(guid.isNotEmpty())
		// Without a saved monitoringF, starting the app must not start the service.
		assertNull(shadowOf(app).nextStartedService)
		// keepF keeps the saved values, so the guid made above must be read back, not made anew.
		Host.startApp(keepF = true)
		assertEquals(guid, Cfg.appGuid.get())
	}

	@Test
	fun serviceStartedAgainWhenMonitoring() {
		val app = Host.startApp("monitoringF" to "true")
		assertEquals(AcckService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
	}

	@Test
	fun bootStartsServiceOnlyWhenItWasRunning() {
		for(rungF in listOf(false, true)) {
			val app = Host.startApp("srvRungF" to rungF.toString())
			// Clears starts from app start so that only a start caused by the boot broadcast is
			// seen.
			shadowOf(app).clearStartedServices()
			app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
			// Runs the receiver, which Robolectric runs on the main looper.
			Host.idle()
			assertEquals(rungF, shadowOf(app).nextStartedService?.component?.className == AcckService::class.java.name)
		}
	}
}
