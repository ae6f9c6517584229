/*
 * Writes every message to the Android log and to app log files, and sends some messages over HTTP
 * as well. putsln adds the thread name and id, then picks the outputs by Typ. logln writes the
 * dated line to one of two files that take turns, and readEntireLog joins both files for reading.
 * Lines logged before Biz.app.valsLoadedF becomes true wait in an in-memory buffer and are written
 * out first once it does. Both file paths lock on this object, so writes, file switches and reads
 * never overlap.
 */
package com.belromex.acck

import android.util.Log
import java.io.File
import java.time.LocalDateTime

object Msg {
    // 【出力トリガ (データ転送)】ログ出力とHTTP送信の同時実行のため出力先を2つ持つとも云える
    fun putsln(txt:String, typ:Typ = Typ.StdMsg) {  // 【出力先1 (入口)】
        // The prefix is the thread name and id, for example "[main:2] started".
        val s = "[${strThreadId()}] $txt"   // スレッドID(名)付き
        when (typ) {
            Typ.DbgMsg  -> {
                // A debug line reaches the log file only when dbgLev is 4 or more, but it always
                // goes to Logcat.
                if (Cfg.dbgLev.get() >= 4) logln(s)   // 詳細ログ指定なら出力
                Log.d("debug", s)           // 常時
            }
            Typ.StdMsg  -> {
                logln(s)
                Log.d("debug", s)
            }
            Typ.HttpMsg -> {
                logln(s)
                Log.d("debug", s)
                // Only HttpMsg also sends the text to the server as a "msg" request.
                HttpSender.sendRequest("msg", s)    // 【出力先2 (入口)】
            }
            Typ.Warning -> {
                logln("Warning: $s")
                Log.w("debug", s)
            }
            Typ.Error   -> {
                logln("Error: $s")
                Log.e("debug", s)
            }
        }
    }

    fun dbgPutsLn(txt:String) = putsln(txt, Typ.DbgMsg)    // デバッグログ用

    fun logln(msg:String) {     // 【出力先2】
        try {
            // The lock keeps the buffer flush, the append and the file switch together, so lines
            // from different threads cannot interleave or land in a file that is being deleted.
            synchronized(this) {
                val dtStr = LocalDateTime.now().format(monthDtf) + ' ';
                val strBuffed = dtStr + msg + '\n'
                // The buffered lines are written before the current line, so the file keeps the
                // order in which lines were logged.
                when (Biz.app.valsLoadedF) { // 基本設定値ロード済みか
                    true -> {                // 済み
                        if (logSb.isNotEmpty()) {
                            // バッファ済み分書き出し
                            logToFile(logSb.toString())
                            logSb.clear()
                        }
                        // 本来のログ内容書き出し
                        logToFile(strBuffed)
                    }
                    false -> {               // 未済
                        logSb.append(strBuffed)           // ロード後に書き出すためバッファリング
                    }
                }
            }
        }
        catch (ex:Exception) {
            // The failure is reported with Log.e directly because putsln would call logln again.
            Log.e("debug", "[${strThreadId()}] logln() failed: ${ex.message} msg=${msg}");
        }
    }

    private val logSb = StringBuilder()
    /**
     * After the append, a file over logLenMax switches the slot with 1 - n and deletes the new
     * slot's file. For example, with slot 0, acck_0.log grows past the limit, the slot becomes 1
     * and acck_1.log is emptied, so the older file is kept until the next switch.
     */
    private fun logToFile(txt:String) {
        val dir = appFilesDir
        val flo = File(dir, currFileName())
        flo.appendText(txt)
        if (flo.length() > Cfg.logLenMax.get()) {
            Cfg.logFileNo.setAndSave(1 - Cfg.logFileNo.get())
            File(dir, currFileName()).delete()
        }
    }

    /**
     * Any slot value other than 0 maps to the second file.
     */
    private fun currFileName() = when (Cfg.logFileNo.get()) {
        0 -> "acck_0.log"
        else -> "acck_1.log"
    }

    // ### ログ読み込み ###
    fun readEntireLog(): String {
        return try {
            synchronized(this) {
                val logFile0Txt = readEntireFile("acck_0.log")
                val logFile1Txt = readEntireFile("acck_1.log")
                // The file that is not current holds the older lines, so it comes first and the
                // result reads in time order.
                when (Cfg.logFileNo.get()) {
                    0 ->  logFile1Txt + logFile0Txt
                    else -> logFile0Txt + logFile1Txt
                }
            }
        }
        catch (ex: Exception) {
            putsln("readEntireLog() failed: ${ex.message}", Typ.Error)
            ""
        }
    }

    private fun readEntireFile(fn: String): String {
        val filesDir = appFilesDir
        val file = File(filesDir, fn)
        return when (file.exists()) {
            true -> file.readText()
            else -> ""
        }
    }

    /**
     * The format is "name:id", for example "main:2".
     */
    private fun strThreadId() = "%s:%d".format(Thread.currentThread().name, Thread.currentThread().id)

    enum class Typ {
        DbgMsg, StdMsg, HttpMsg, Warning, Error
    }
}
