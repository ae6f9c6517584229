/*
 * Shows the character sequence passed in the launching intent under the key "text", and closes the
 * screen when the OK button is pressed.
 */
package com.belromex.acck

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

// 文字列を表示するだけの単純アクティビティ
class TextActivity : AppCompatActivity() {
    override fun onCreate(svdState: Bundle?) {
        super.onCreate(svdState)
        setContentView(R.layout.text_activity)
        Msg.dbgPutsLn("TextActivity.onCreate() called")

        // If the extra is absent, this is null and the text view shows nothing.
        val text = intent.getCharSequenceExtra("text")  // 表示するテキスト
        findViewById<TextView>(R.id.textTb).text = text

        findViewById<Button>(R.id.text_okBtn).setOnClickListener {
            finish()
        }
    }//onCreate()
}   // class TextActivity
