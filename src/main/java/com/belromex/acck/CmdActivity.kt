/*
 * Debug screen that runs typed commands one line at a time against Cfg's registered values and
 * appends the output to cmdTb. "p [name]" lists one value or all of them, and "set name [value]"
 * shows or parses a new value. Any exception, such as "set" with no name or a malformed number, is
 * caught at the button and shown in a dialog.
 */
package com.belromex.acck

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class CmdActivity : AppCompatActivity() {
	override fun onCreate(svdState: Bundle?): Unit {
		super.onCreate(svdState)
		setContentView(R.layout.cmd_activity)
		Msg.dbgPutsLn("CmdActivity.onCreate() called")
		//okボタン
		findViewById<Button>(R.id.cmd_okBtn).setOnClickListener {
			// A failing line stops the rest, but lines before it have already taken effect.
			try {procCmds(findViewById<EditText>(R.id.cmdEb).text.toString())}
			catch(e: Exception) {showMsgDlg(this, "Failed to analyze commands: ${e.message}")}
		}
	}

	private fun procCmds(s: String) {
		for(l in s.lines()) {
			// A leading space yields an empty first word, so " p" is ignored rather than run.
			val w = l.split(" +".toRegex())
			when(w[0]) {
				""    -> {}
				"p"   -> procPrintCmd((w.size >= 2).then{w[1]})
				"set" -> procSetCmd(w[1], (w.size >= 3).then{w[2]})
				else  -> showMsgDlg(this, "Unknown command: $l")
			}
		}
	}

	//vがnullの場合は変数の値を表示、そうでなければ変数の値を変更
	private fun procSetCmd(name: String, v: String?) {
		val vo = Cfg.schValObj(name)
		if(vo == null) {showMsgDlg(this, "Unknown name: '${name}'"); return}
		val cmdTb = findViewById<TextView>(R.id.cmdTb)
		if(v == null) cmdTb.append("${name} is '${vo.toStr()}'\n")
		else {
			val old = vo.toStr()
			// Changes only the in-memory value; nothing here saves it.
			vo.fmStr(v)
			cmdTb.append("Updated ${name} from '${old}' to '${vo.toStr()}'\n")
		}
	}

	//nameがnullの場合は全変数の値を表示、そうでなければnameのみ表示
	private fun procPrintCmd(name: String?) {
		val cmdTb = findViewById<TextView>(R.id.cmdTb)
		for(v in Cfg.cfgVals) {
			if(name != null && v.name != name) continue
			cmdTb.append("${v.name} is '${v.toStr()}'\n")
		}
	}
}
