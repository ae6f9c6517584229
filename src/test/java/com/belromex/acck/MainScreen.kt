/*
 * Starts the app, asks the package manager for the launcher intent and builds that activity
 * through its full setup. It then prints the app name and walks the views under main_topLayout,
 * printing one line per button, edit box or text view with its entry name and what it shows.
 */
package com.belromex.acck

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The README's start command: the app started in Robolectric from its manifest, then the launcher
// activity, and what its main screen shows.
@RunWith(RobolectricTestRunner::class)
class MainScreen {
	@Test
	fun show() {
		val app = Host.startApp()
		// The !! fails if the manifest declares no launcher activity.
		val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
		@Suppress("UNCHECKED_CAST")
		val cls = Class.forName(launch.component!!.className) as Class<Activity>
		val acti = Robolectric.buildActivity(cls, launch).setup().get()
		println("== ${app.getString(R.string.app_name)}: ${acti.javaClass.simpleName}")
		printViews(acti.window.decorView.findViewById(R.id.main_topLayout))
	}

	private fun printViews(v: View) {
		// Views without an id print with an empty name.
		val name = if(v.id != View.NO_ID) v.resources.getResourceEntryName(v.id) else ""
		// Button and EditText are themselves TextViews, so they must be tested first; a view that
		// is neither a TextView nor a ViewGroup prints nothing.
		when(v) {
			is Button -> println("$name [${v.text}] ${if(v.isEnabled) "enabled" else "disabled"}")
			is EditText -> println("$name (${v.hint}): ${v.text}")
			is TextView -> println("$name: ${v.text}")
			is ViewGroup -> for(i in 0 until v.childCount) printViews(v.getChildAt(i))
		}
	}
}
