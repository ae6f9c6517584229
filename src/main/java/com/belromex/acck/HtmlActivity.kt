/*
 * Displays HTML from the intent's "text" extra in a WebView, and the OK button finishes the
 * activity.
 */
package com.belromex.acck

import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.belromex.acck.R.id
import com.belromex.acck.R.layout

class HtmlActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout.html_activity)
        Msg.dbgPutsLn("HtmlActivity.onCreate() called")
        val text = intent.getCharSequenceExtra("text").toString()
        // loadData uses the string as the page content, not as a URL.
        findViewById<WebView>(id.htmlWebView).
            loadData(text, "text/html", "UTF-8")
        findViewById<Button>(id.html_okBtn).
            setOnClickListener { finish() }
    }
}
