/*
 * Holds process-wide values set once at app start and the helpers the rest of the app shares:
 * posting work to the main looper, toasts and dialogs that are also written to the log through
 * Msg, permission checks, and date and time conversions. excludedSeconds reads the daily exclusion
 * window from Cfg and measures how much of a span falls inside it, so time spent there can be left
 * out. regSrcParams and srvDelSrc send the monitoring settings and mail contacts to the
 * notification server through HttpSender, and regSrcParams stores the returned id in Cfg.srcId.
 */
package com.belromex.acck

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.InputStream
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.floor
import kotlin.math.pow

////////// プロセス共通の値（App.onCreate()で設定）
var appName: String? = null
/**
 * assertMainThread compares against this value, so it must be set before that check means
 * anything; while it is still 0, every thread is reported as not the main one.
 */
var appMainThId: Long = 0
var appFilesDir: String = ""
var appProcessId: Int = 0
val appStartDt: LocalDateTime = LocalDateTime.now()
/**
 * Counter for numbering Dst objects; nothing here resets it.
 */
var nextDstId = 0	//Dstの採番
val monthDtf: DateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd HH:mm:ss.SSS")	//ログ行の日時

/**
 * Shared by toStrYS and parseStrYS so that text written by one can be read back by the other; it
 * keeps whole seconds only, so the fraction of a second is lost in a round trip.
 */
private val ysDtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

////////// スレッド

fun assertMainThread() {
	// Only writes an error line to the log; the caller keeps running on whichever thread it is on.
	if(Thread.currentThread().id != appMainThId) Msg.putsln("Not in main thread", Msg.Typ.Error)
}

fun runInMainTh(f: () -> Unit) {
	// A new Handler is made per call; f runs on a later loop pass even when the caller is already
	// on the main thread, never inline.
	Handler(Looper.getMainLooper()).post(f)
}

fun runAfter(ms: Long, f: () -> Unit) {
	// The delay is counted on the main looper, whichever thread calls this.
	Handler(Looper.getMainLooper()).postDelayed(f, ms)
}

//メインスレッドでsuspend関数を呼ぶ
fun callSuspendFun(f: suspend () -> Unit) {
	// Each call makes its own scope, which no lifecycle cancels, so f runs to its end on the main
	// dispatcher.
	CoroutineScope(Dispatchers.Main).launch { f() }
}

/**
 * Returns f's result when the receiver is true and null when it is false; a true receiver with an
 * f that returns null also gives null.
 */
fun <T> Boolean.then(f: () -> T): T? = if(this) f() else null

////////// UI

fun showToast(ctx: Context, msg: String, typ: Msg.Typ = Msg.Typ.StdMsg, len: Int = Toast.LENGTH_SHORT) {
	Toast.makeText(ctx, msg, len).show()
	// Every toast is also logged with the given type, so what the user saw is kept in the log.
	Msg.putsln(msg, typ)
}

fun Context.showToast(msg: String, typ: Msg.Typ = Msg.Typ.StdMsg) = showToast(this, msg, typ)

/**
 * requireContext throws if the fragment is not attached, so call this only while it is shown.
 */
fun showToast(frag: Fragment, msg: String, typ: Msg.Typ = Msg.Typ.StdMsg) = showToast(frag.requireContext(), msg, typ)

fun showMsgDlg(acti: AppCompatActivity, msg: String) {
	// An OK-only dialog with no title and an empty callback, shown under the tag "msg_dlg".
	SimpleDlg(SimpleDlg.Typ.Ok, null, msg) { }.show(acti.supportFragmentManager, "msg_dlg")
}

//未許可なら権限を要求する
fun reqPermiQ(acti: Activity, perm: String) {
	// Request code 1 is what the activity's permission result callback receives.
	if(!isPermitted(perm, acti)) acti.requestPermissions(arrayOf(perm), 1)
}

fun isPermitted(perm: String, ctx: Context): Boolean =
	ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

//マニフェストの権限と取得状況
fun strPermis(sb: StringBuilder, ctx: Context) {
	sb.append("Permissions\n")
	val info = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS)
	// requestedPermissions is null when the manifest declares none, which gives the header only;
	// otherwise there is one " name=true/false" line per permission.
	for(p in info.requestedPermissions ?: arrayOf()) sb.append(" ${p}=${isPermitted(p, ctx)}\n")
}

//区切り付き追加（先頭には区切りを付けない）
fun StringBuilder.spPuts(s: String, sep: String) {
	// The separator goes before each item except when the builder is empty, so text already in the
	// builder also gets one in front of the new item.
	if(isNotEmpty()) append(sep)
	append(s)
}

fun EditText.addTextChgdListener(f: () -> Unit) {
	addTextChangedListener(object: TextWatcher {
		override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
		override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
		override fun afterTextChanged(s: Editable?) { f() }
	})
}

/**
 * use closes the reader, and so the stream, after reading everything as UTF-8 text.
 */
fun readEntireText(inp: InputStream): String = inp.bufferedReader().use { it.readText() }

//EditTextの数値（数値でなければトースト表示してnull）
fun alyAsDouble(eb: EditText, ctx: Context): Double? {
	val s = eb.text.toString()
	// An empty field also fails the parse, so it shows the toast and returns null; a value such as
	// "1e3" parses as 1000.0.
	return s.toDoubleOrNull() ?: run { showToast(ctx, "数値ではありません：「${s}」", Msg.Typ.DbgMsg); null }
}

////////// 値と時刻

//設定値の文字列（整数値は小数点なし）
fun toStr(v: Double): String = if(v == floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()

fun LocalDateTime.toStr(): String = toStrYS(this)

fun toStrYS(dt: LocalDateTime): String = dt.format(ysDtf)

/**
 * Throws if s is not in exactly this form, for example when it has no seconds.
 */
fun parseStrYS(s: String): LocalDateTime = LocalDateTime.parse(s, ysDtf)

/**
 * Uses the device's current time zone, so the same instant gives a different local time after a
 * zone change.
 */
fun unixMSecToDt(ms: Long): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault())

/**
 * Seconds, truncated, not the milliseconds most other fields hold.
 */
fun currUnixTime(): Long = System.currentTimeMillis() / 1000

// a - b
fun secondsFrom(a: LocalDateTime, b: LocalDateTime): Long = Duration.between(b, a).seconds

/**
 * Negative when a is before b; 5400 seconds gives 1.5.
 */
fun hoursFrom(a: LocalDateTime, b: LocalDateTime): Double = secondsFrom(a, b) / 3600.0

//fm～toのうち、毎日の監視除外時間帯(excFmHour～excToHour、fm>toなら日をまたぐ)に入る秒数
fun excludedSeconds(fm: LocalDateTime, to: LocalDateTime): Long {
	// Nothing is excluded when Cfg.hasExcludedDur() is false.
	if(!Cfg.hasExcludedDur()) return 0
	// Fractional hours become seconds and are then truncated, so 22.5 gives 81000.
	val fmSecs = (Cfg.excFmHour.get() * 3600).toLong()
	var toSecs = (Cfg.excToHour.get() * 3600).toLong()
	// A window that crosses midnight is kept as one span running past 24 hours into the next day;
	// if both hours are equal the span is empty and adds nothing.
	if(toSecs < fmSecs) toSecs += 24 * 3600
	var sum = 0L
	// Starting a day before fm catches a window that began the evening before and is still open at
	// fm.
	var day = fm.toLocalDate().minusDays(1).atStartOfDay()
	while(day.isBefore(to)) {
		// Example with 22 to 6 and a span from 21:00 to 03:00 the next day: fmSecs=79200 and
		// toSecs=108000; the first day's window ends at 06:00 before fm and adds nothing, the next
		// gives 22:00 to 03:00 after clipping, which is 18000 seconds, and the one after starts
		// past the end.
		val s = day.plusSeconds(fmSecs).let { if(it.isBefore(fm)) fm else it }
		val e = day.plusSeconds(toSecs).let { if(it.isAfter(to)) to else it }
		if(s.isBefore(e)) sum += secondsFrom(e, s)
		day = day.plusDays(1)
	}
	return sum
}

fun excludedHours(fm: LocalDateTime, to: LocalDateTime): Double = excludedSeconds(fm, to) / 3600.0

/**
 * Rounds to n decimal places: 1.2345.roundAt(2) is 123.45 rounded to 123 and divided by 100,
 * giving 1.23; a negative n rounds to tens or hundreds.
 */
fun Double.roundAt(n: Int): Double {
	val p = 10.0.pow(n)
	return Math.round(this * p) / p
}

/**
 * Hashes the UTF-8 bytes and gives 64 lowercase hex characters.
 */
fun encodeBySha256(s: String): String =
	MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

////////// サービス

fun startAcckService(ctx: Context) {
	// Android requires a service started this way to call startForeground soon after it starts.
	ctx.startForegroundService(Intent(ctx, AcckService::class.java))
}

fun stopAcckService(ctx: Context) {
	ctx.stopService(Intent(ctx, AcckService::class.java))
}

////////// 通報サーバー

//監視パラメータと連絡先をサーバーに登録する。応答の2行目はsrcId
fun regSrcParams(forceF: Boolean, ctx: Context?) {
	// Sends nothing unless forced or Cfg.srvRungF is set, so changing settings while not
	// monitoring does not contact the server.
	if(!forceF && !Cfg.srvRungF.get()) return
	// The order is fixed: guid, tag name, the three hours values, then each contact that is a mail
	// address; other kinds of contacts are left out.
	val args = mutableListOf(Cfg.appGuid.get(), Cfg.tagName.get(),
		Cfg.thdHours.hsStr(), Cfg.excFmHour.hsStr(), Cfg.excToHour.hsStr())
	for(d in Cfg.dsts) if(d.isMailAddr()) args.add(d.str)
	// Fields are joined with a fixed separator into one text argument; the lambda handles the
	// reply.
	HttpSender.sendRequest("reg_src", args.joinToString("<Asp_eV4G7/>")) { rsp ->
		val lines = rsp.lines()
		if(lines[0] == "OK") lines.getOrNull(1)?.toIntOrNull()?.let { Cfg.srcId.setAndSave(it, ctx) }
	}
}

fun srvDelSrc(ctx: Context) {
	// Sends only the guid and does not look at the reply.
	HttpSender.sendRequest("del_src", Cfg.appGuid.get())
}
