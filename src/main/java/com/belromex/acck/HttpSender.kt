/*
 * Posts a command to the server at Cfg.srvUrl as one body of fields joined by the <Asp_eV4G7/>
 * token: the ACCK tag, source id, current Unix time, encodeBySha256 of id plus time, the command
 * and an optional argument. Both senders build this body and call getHttpPage, which writes it and
 * reads the reply through readAllAsStr; a reply starting with OK means success. sendReqAsync
 * suspends and returns that result, while sendRequest runs on a new thread and passes the raw
 * reply to a callback on the main thread.
 */
package com.belromex.acck

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object HttpSender {
	//HTTPリクエスト送信（async） HTTP POST, Return成否
	suspend fun sendReqAsync(cmd:String, arg:String = ""):Boolean {
		// Stays false unless the reply starts with OK; an exception, even one thrown while
		// building the body, also leaves it false.
		var doneF = false
		try {
			if (Cfg.dbgLev.get()>=2)  Msg.putsln("HTTP req: $cmd: '${arg.replace("<Asp_eV4G7/>", " & ")}'")
			val srcId = Cfg.srcId.toStr()
			val utm = currUnixTime().toString()
			val msg = srcId + utm
			val sha = encodeBySha256(msg)
			var postTxt = "ACCK<Asp_eV4G7/>$srcId<Asp_eV4G7/>$utm<Asp_eV4G7/>$sha<Asp_eV4G7/>$cmd"
			if (arg.isNotEmpty())  postTxt += "<Asp_eV4G7/>$arg"
			withContext(Dispatchers.IO) {
				val ret = getHttpPage(postTxt)
				if (Cfg.dbgLev.get()>=2)  Msg.putsln("HTTP req done with: $ret")
				if (ret.startsWith("OK")) {
					doneF = true
				} else {
					Msg.putsln("HTTP req failed: $cmd → $ret",Msg.Typ.Error)
				}
			}
		} catch (e:Exception) {
			Msg.putsln("Exception in HTTP req: $cmd → ${e.message}",Msg.Typ.Error)
		}
		return doneF
	}

	//HTTPリクエスト送信 HTTP POST, 応答文字列をコールバックへ渡す
	fun sendRequest(cmd:String, arg:String = "", action:((String)->Unit)?=null) {
		if (Cfg.dbgLev.get()>=3)  Msg.putsln("HTTP req: $cmd: '${arg.replace("<Asp_eV4G7/>", " & ")}'")
		Thread {
			// Left empty if the request throws, so the callback then receives an empty string.
			var rsp = ""
			try {
				val srcId = Cfg.srcId.toStr()
				val utm = currUnixTime().toString()
				val msg = srcId + utm
				val sha = encodeBySha256(msg)
				var postTxt = "ACCK<Asp_eV4G7/>$srcId<Asp_eV4G7/>$utm<Asp_eV4G7/>$sha<Asp_eV4G7/>$cmd"
				if (arg.isNotEmpty())  postTxt += "<Asp_eV4G7/>$arg"
				rsp = getHttpPage(postTxt)
				if (!rsp.startsWith("OK"))  Msg.putsln("HTTP req failed: $cmd → $rsp",Msg.Typ.Error)
			} catch(e:Exception) {
				Msg.putsln("Exception in HTTP req: $cmd → ${e.message}",Msg.Typ.Error)
			}
			//コールバック
			action?.let {
				runInMainTh { it(rsp) }
			}
		}.start()
	}

	/** Httpサーバーからの情報を得る（POST） */
	internal fun getHttpPage(postTxt:String):String {
		val url = URL(Cfg.srvUrl.get())
		val con = url.openConnection() as HttpURLConnection
		con.requestMethod = "POST"
		con.doOutput = true
		val st = OutputStreamWriter(con.outputStream)
		st.write(postTxt)
		st.close()
		con.connect()
		val isr = con.inputStream
		val result = readAllAsStr(isr)
		isr.close()
		return result
	}

	/** InputStream からテキスト取得 */
	private fun readAllAsStr(isr:InputStream):String {
		val p = StringBuilder()
		var line: String?
		BufferedReader(InputStreamReader(isr)).use { reader ->
			while (true) {
				// Each line gets a newline appended, so a reply OK comes back as "OK\n" and the
				// startsWith checks still match.
				if ((reader.readLine().also { line = it }) == null)  break
				p.append(line).append("\n")
			}
		}
		return p.toString()
	}


}
