/*
 * Runs the settings screen. onCreate fills the edit boxes from Cfg, builds one button per contact
 * in Cfg.dsts and wires the handlers. onPause and onDestroy read the boxes back through dnUiVals
 * and persist them with Cfg.saveVals. onResume publishes this activity as app.mainActi and starts
 * or stops the service according to Cfg.srvRungF, and onPause clears mainActi again. The start and
 * end buttons flip Cfg.monitoringF, drive the service, then refresh button states a second later
 * through enButtons.
 */
package com.belromex.acck

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.work.PeriodicWorkRequest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate from application, so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var app: App
    /**
     * True while the motion marker is lit, which lets onMotionDetected keep at most one 500 ms
     * flash pending.
     */
    private var rungF = false

    //===================================================================================== view

    /** メインアクティビティ作製 */
    override fun onCreate(svdState: Bundle?) {
        super.onCreate(svdState)
        if (Cfg.dbgLev.get() >= 1) Msg.putsln("MainActivity.onCreate")

        // 基本設定
        setContentView(R.layout.activity_main)
        app = application as App // このApp
        // Permissions are requested before any values or contact buttons are shown.
        reqPermis() // 権限を取る

        // 画面が初回だけ呼ぶ系の初期化呼び出し
        upUiVals() // オプション値をUIに表示する
        // showDsts ends with enButtons, so test, start and end states are set before any handler
        // exists.
        showDsts() // 連絡先を表示する。Cfg.dsts巡回でボタン設置
        regUiHandlers() // UIハンドラ設定
    }

    /** メインアクティビティ終了 */
    override fun onDestroy() {
        if (Cfg.dbgLev.get() >= 1) Msg.putsln("MainActivity.onDestroy")
        // Reading the boxes first keeps edits typed since the last focus loss, as onPause also
        // does before saving.
        dnUiVals() // オプション値を読む
        Cfg.saveVals(app)
        super.onDestroy()
    }

    /** メインアクティビティ 初期化の終盤 */
    override fun onStart() {
        super.onStart()
        if (Cfg.dbgLev.get() >= 1) Msg.putsln("MainActivity.onStart")
    }

    /** メインアクティビティ onResumeが呼ばれなくなる直前 */
    override fun onStop() {
        if (Cfg.dbgLev.get() >= 1) Msg.putsln("MainActivity.onStop")
        super.onStop()
    }

    /** メインアクティビティ復帰直後 */
    override fun onResume() {
        super.onResume()
        if (Cfg.dbgLev.get() >= 1) Msg.putsln("MainActivity.onResume")
        // Runs before mainActi is set, so a process change is reported on every return to the
        // screen.
        checkProcessId()
        // app.mainActi points at this activity only between onResume and onPause.
        app.mainActi = this
        app.screenOnF = true
        // 起動制御
        if (Cfg.srvRungF.get()) startAcckService(app)
        else stopAcckService(app)
    }

    /** メインアクティビティが隠され他に切替った時 */
    override fun onPause() {
        if (Cfg.dbgLev.get() >= 1) Msg.putsln("MainActivity.onPause")
        // Cleared first so nothing set on mainActi outlives the foreground period.
        app.mainActi = null
        dnUiVals()
        Cfg.saveVals(app)
        super.onPause()
    }

    /** プロセスIDを確認する
     *
     * 前回記録したIDと異なればトーストで知らせる
     */
    private fun checkProcessId() {
        // appProcessId starts at 0, so the first check only records the pid; e.g. stored 1234 and
        // current 5678 toasts "1234 → 5678" and then stores 5678.
        val pId = android.os.Process.myPid()
        if (appProcessId != 0 && appProcessId != pId) {
            showToast("プロセスID不一致: $appProcessId → $pId")
        }
        appProcessId = pId
    }

    /** メンバとマニフェストの権限取得状況の文字列化 */
    private fun strMembers(): String {
        // Builds the diagnostic text that the help button shows when Cfg.dbgShowF is set, one
        // "name=value" line per entry.
        val str = StringBuilder()
        fun add(name: String, value: Any?) {
            str.append("$name=$value\n")
        }
        add("BuildConfig.VERSION_CODE", BuildConfig.VERSION_CODE)
        add("BuildConfig.VERSION_NAME", BuildConfig.VERSION_NAME)
        add("BuildConfig.DEBUG", BuildConfig.DEBUG)

        add("appStartDt", appStartDt.toStr())
        add("appMainThId", appMainThId)
        add("appFilesDir", appFilesDir)
        add("appName", appName)
        add("appProcessId", appProcessId)
        add("lastMovedUtm", unixMSecToDt(Cfg.lastMovedUtm.get()).toStr())

        str.append("App\n")
        app.strMembers(str, " ")

        str.append("Cfg\n")
        // Dumps every registered Cfg value through its own toStr.
        for (v in Cfg.cfgVals) {
            str.append(" ${v.name}=${v.toStr()}\n")
        }

        strPermis(str, this)

        // For spans of 6, 12, 24 and 48 hours from now, each line shows excludedHours(fm, to) next
        // to hoursFrom(to, fm).
        str.append("Excluded hours\n")
        val fm = LocalDateTime.now()
        var to = fm.plusHours(6)
        str.append(" To ${to.toStr()}: ${excludedHours(fm, to)} / ${hoursFrom(to, fm)}\n")
        to = fm.plusHours(12)
        str.append(" To ${to.toStr()}: ${excludedHours(fm, to)} / ${hoursFrom(to, fm)}\n")
        to = fm.plusHours(24)
        str.append(" To ${to.toStr()}: ${excludedHours(fm, to)} / ${hoursFrom(to, fm)}\n")
        to = fm.plusHours(24 * 2)
        str.append(" To ${to.toStr()}: ${excludedHours(fm, to)} / ${hoursFrom(to, fm)}\n")
        add("MIN_PERIODIC_INTERVAL_MILLIS", PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS)
        add("Build.VERSION.RELEASE", Build.VERSION.RELEASE)
        add("Build.VERSION.SDK_INT", Build.VERSION.SDK_INT)
        add("Build.VERSION_CODES.O", Build.VERSION_CODES.O)
        return str.toString()
    }

    //========================================================================== パーミッション要求

    /**　パーミッション要求 */
    private fun reqPermis() {
        // Every permission goes through reqPermiQ, and the version checks keep permissions that
        // don't exist on older APIs out of the request.
        reqPermiQ(this, android.Manifest.permission.INTERNET)
        reqPermiQ(this, android.Manifest.permission.ACCESS_NETWORK_STATE)
        // POST_NOTIFICATIONS exists only from API 33.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            reqPermiQ(this, android.Manifest.permission.POST_NOTIFICATIONS)
        }
        reqPermiQ(this, android.Manifest.permission.RECEIVE_BOOT_COMPLETED)
        // Only a warning is shown, and the remaining requests still run.
        if (!isPermitted(android.Manifest.permission.RECEIVE_BOOT_COMPLETED, this)) {
            showToast(
                "自動起動が許可されていません", Msg.Typ.Warning
            )
        }
        // FOREGROUND_SERVICE exists from API 28, and FOREGROUND_SERVICE_SPECIAL_USE from API 34.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            reqPermiQ(this, android.Manifest.permission.FOREGROUND_SERVICE)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            reqPermiQ(this, android.Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE)
        }
    }

    /** パーミッション要求返事の処理 */
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        reqCode: Int, permis: Array<out String>, ress: IntArray
    ) {
        // The result is only logged, with the permission names and result codes joined by commas;
        // nothing else reacts to a denial here.
        super.onRequestPermissionsResult(reqCode, permis, ress)
        val p = StringBuilder()
        val r = StringBuilder()
        for (mem in permis)  p.spPuts(mem, ",")
        for (mem in ress) r.spPuts(mem.toString(), ",")
        Msg.dbgPutsLn("onRequestPermissionsResult() called: reqCode=$reqCode #permis=[$p] #ress=[$r]")
    }

    //================================================================================ 設定UI処理

    /** 設定値をUIに表示する処理 */
    private fun upUiVals() {
        // The method reads and writes views, so it must run on the main thread.
        assertMainThread()
        val thdEb = findViewById<EditText>(R.id.thdEb)
        val excFmEb = findViewById<EditText>(R.id.excFmEb)
        val excToEb = findViewById<EditText>(R.id.excToEb)
        val periEb = findViewById<EditText>(R.id.periEb)
        val tagEb = findViewById<EditText>(R.id.tagEb)

        thdEb.setText(Cfg.thdHours.toStr())
        excFmEb.setText(Cfg.excFmHour.toStr())
        excToEb.setText(Cfg.excToHour.toStr())
        periEb.setText(Cfg.periDays.toStr())
        tagEb.setText(Cfg.tagName.toStr())
        // Button states and the next-run remark are refreshed along with the values.
        enButtons()
        setPeriNextRemark()
    }

    /** UI値を下ろす処理
     *
     * いずれかの値が変わった後の欄は処理しない
     */
    private fun dnUiVals() {
        assertMainThread()
        // The threshold needs at least thdHoursMin and has no upper bound (null), while the period
        // must lie between periDaysMin and periDaysMax. Both boxes are read on every call.
        val thdF = Cfg.thdHours.update(this, R.id.thdEb, Cfg.thdHoursMin.get(), null, getString(R.string.thd_title))
        val periF = Cfg.periDays.update(
            this,
            R.id.periEb,
            Cfg.periDaysMin.get(),
            Cfg.periDaysMax.get(),
            getString(R.string.peri_title),
            true
        )
        // f becomes true when either update reports a change.
        var f = thdF || periF
        if (thdF) {
            // The check interval is recomputed only when the threshold update returned true.
            MotLtnr.updCheckItv()
        }
        if (periF) {
            // A new period resets the next run time, and the remark is redrawn from it.
            Cfg.setNextPeriDt()
            setPeriNextRemark()
        }

        // Once f is true, the later boxes aren't read in this call. For example, if the threshold
        // and the exclusion start were both edited, the first call takes the threshold and a later
        // call, such as the next focus loss or onPause, takes the start hour. Both exclusion hours
        // must lie in 0.0..24.0.
        if (!f) f = Cfg.excFmHour.update(
            this,
            R.id.excFmEb,
            0.0,
            24.0,
            getString(R.string.exc_title) + "の開始時間")
        if (!f) f = Cfg.excToHour.update(
            this,
            R.id.excToEb,
            0.0,
            24.0,
            getString(R.string.exc_title) + "の終了時間")
        if (!f)     f = Cfg.tagName.update(
            this,
            R.id.tagEb)
        // Runs once per call when any box was taken.
        if (f) {
            regSrcParams(false, this)
        }
    }

    /** 次の実行時刻を表示 */
    private fun setPeriNextRemark() {
        val nextTv = findViewById<TextView>(R.id.periNext)
        var text: CharSequence = ""
        // A period of 0.0 leaves the remark empty; otherwise 5 March 9:07 shows as "（次は 3/5
        // 9:07）".
        if (Cfg.periDays.get() != 0.0) {
            val localDateTimeFormatter =
                DateTimeFormatter.ofPattern("（次は M/d H:mm）", Locale.JAPAN)
            text = Cfg.nextPeriDt.get().format(localDateTimeFormatter)
        }
        nextTv.text = text
    }

    /**　各操作時の処理を設定する */
    private fun regUiHandlers() {
        // 利便のため先に定義
        val thdEb = findViewById<EditText>(R.id.thdEb)
        val excFmEb = findViewById<EditText>(R.id.excFmEb)
        val excToEb = findViewById<EditText>(R.id.excToEb)
        val periEb = findViewById<EditText>(R.id.periEb)
        val tagEb = findViewById<EditText>(R.id.tagEb)

        // 各入力欄でフォーカスが外れたタイミングで下ろしを実行
        thdEb.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) dnUiVals() }
        excFmEb.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) dnUiVals() }
        excToEb.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) dnUiVals() }
        periEb.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) dnUiVals() }
        tagEb.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) dnUiVals() }
        // 追加ボタン
        val dstAddBtn = findViewById<Button>(R.id.dstAddBtn)
        dstAddBtn.setOnClickListener {
            // Pending edits are taken before the dialog opens.
            this.dnUiVals()
            DstDlg().show(supportFragmentManager, "dst_add_dlg")
        }
        // テストボタン
        val testBtn = findViewById<Button>(R.id.testBtn)
        testBtn.setOnClickListener {
            this.dnUiVals()
            // With no contacts there is nothing to send, so only a toast is shown.
            if (Cfg.dsts.size == 0) {
                showToast("連絡先が１つも登録されていません", Msg.Typ.DbgMsg)
            } else {
                // A "yes" answer launches NfySender.sendNfysAsync with TestNfy through
                // callSuspendFun, while "no" does nothing.
                val ynDlg = SimpleDlg(SimpleDlg.Typ.YesNo, "テスト連絡", "登録されている電話番号とメールにテスト連絡を送信します。よろしいですか？") { yes ->
                    if (yes) callSuspendFun {
                        NfySender.sendNfysAsync(NfySender.Typ.TestNfy, this@MainActivity)
                    }
                }
                ynDlg.show(supportFragmentManager, "yes_no_dlg")
            }
        }
        // ヘルプボタン
        val helpBtn = findViewById<Button>(R.id.helpBtn)
        helpBtn.setOnClickListener {
            // The tag picks one of three screens. A tag ending in ".i...dbg" opens CmdActivity;
            // otherwise dbgShowF shows strMembers plus the whole log; otherwise the raw help_text
            // is shown as HTML.
            if (Cfg.tagName.get().endsWith(".i...dbg")) {
                val ita = Intent(this, CmdActivity::class.java)
                startActivity(ita)
            } else if (Cfg.dbgShowF.get()) {
                val ita = Intent(this, TextActivity::class.java)
                ita.putExtra(
                    "text", strMembers() + "\n--------\n" + Msg.readEntireLog()
                )
                startActivity(ita)
            } else {
                val inp = resources.openRawResource(R.raw.help_text)
                val htmlText = readEntireText(inp)
                val ita = Intent(this, HtmlActivity::class.java)
                ita.putExtra("text", htmlText)
                startActivity(ita)
            }
        }
        // 開始ボタン
        val startBtn = findViewById<Button>(R.id.startBtn)
        startBtn.setOnClickListener {
            this.dnUiVals() // 起動開始する前にUI値を下に渡す
            // Starting requires at least one contact.
            if (Cfg.dsts.size == 0) {
                showToast("連絡先が１つも登録されていません", Msg.Typ.DbgMsg)
            } else {
                // A second start is only logged, and the service is still started.
                if (Cfg.monitoringF.get()) {
                    Msg.putsln("Duplicate start of monitoring", Msg.Typ.Error)
                }
                Cfg.monitoringF.set(true) // Monitor
                startAcckService(this.app)
                // 少し待ってからボタン状態を更新する
                runAfter(1000) {
                    enButtons()
                    Cfg.saveVals(app) // 起動後画面値を保持
                }
            }
        }
        // 終了ボタン
        val endBtn = findViewById<Button>(R.id.endBtn)
        endBtn.setOnClickListener {
            // A stop while not monitoring is only logged, and teardown proceeds anyway.
            if (!Cfg.monitoringF.get()) {
                Msg.putsln("Duplicate stop of monitoring", Msg.Typ.Error)
            }
            // The order is: clear the flag, take the UI values, stop the service, call srvDelSrc,
            // then unregister the alarm.
            Cfg.monitoringF.set(false)
            dnUiVals() // UI値を下ろす
            stopAcckService(this.app)
            srvDelSrc(this)
            val alm = AcckAlarmMgr(this)
            alm.unregAlarm()
            runAfter(1000) {
                enButtons() // サービス実行ステータスによりUI変更
            }
        }
        // 周辺領域のタッチイベントをCursor削除に使う
        val topLy = findViewById<ConstraintLayout>(R.id.main_topLayout)
        // Taps on the background or on any section area clear focus from all five boxes, which
        // fires their focus listeners and so dnUiVals.
        topLy.setOnClickListener {
            eraseCursor(thdEb, excFmEb, excToEb, periEb, tagEb)
        }
        val thdArea = findViewById<ConstraintLayout>(R.id.thdArea)
        thdArea.setOnClickListener {
            eraseCursor(thdEb, excFmEb, excToEb, periEb, tagEb)
        }
        val dstArea = findViewById<ConstraintLayout>(R.id.dstArea)
        dstArea.setOnClickListener {
            eraseCursor(thdEb, excFmEb, excToEb, periEb, tagEb)
        }
        val excArea = findViewById<ConstraintLayout>(R.id.excArea)
        excArea.setOnClickListener {
            eraseCursor(thdEb, excFmEb, excToEb, periEb, tagEb)
        }
        val periArea = findViewById<ConstraintLayout>(R.id.periArea)
        periArea.setOnClickListener {
            eraseCursor(thdEb, excFmEb, excToEb, periEb, tagEb)
        }
        val tagArea = findViewById<ConstraintLayout>(R.id.tagArea)
        tagArea.setOnClickListener {
            eraseCursor(thdEb, excFmEb, excToEb, periEb, tagEb)
        }
    }

    /** 各入力欄からフォーカスを外す処理(入力エリア外タッチイベントで呼び出される) */
    private fun eraseCursor(
        thdEb: EditText,
        excFmEb: EditText,
        excToEb: EditText,
        periEb: EditText,
        tagEb: EditText,
    ) {
        thdEb.clearFocus()
        excFmEb.clearFocus()
        excToEb.clearFocus()
        periEb.clearFocus()
        tagEb.clearFocus()
    }

    //=============================================================================== 連絡先処理

    /** 連絡先を入力・表示する処理 */
    fun showDsts() {
        //ボタンを配置する領域
        val dstsList = findViewById<LinearLayout>(R.id.dstsList)
        // Clearing the container first lets showDsts rebuild the list without duplicate buttons.
        dstsList.removeAllViews()
        // 最初の連絡先から順番に配置する
        for (dst in Cfg.dsts) {
            val btn = Button(this)
            btn.setText(dst.str)
            // デフォルトの仕様で ALL CAPS(すべて大文字)になる。ID以外や日本語は意図どおりで無いので、
            //   デフォルトの表示指定を無効化する
            btn.setAllCaps(false)
            // Each listener captures its own dst, so a tap edits that contact in DstDlg.
            btn.setOnClickListener { _ ->
                onDstClicked(dst)
            }
            dstsList.addView(btn)
        }
        // パーミッションを要求する
        reqPermiQ(this, android.Manifest.permission.INTERNET)
        reqPermiQ(this, android.Manifest.permission.ACCESS_NETWORK_STATE)
        enButtons() // 連絡先無は各ボタンEN制御
    }

    /**　連絡先ボタン押下時に編集ダイアログを開く */
    private fun onDstClicked(dst: Dst) {
        DstDlg(dst).show(supportFragmentManager, "dst_add_dlg")
    }

    /** ボタンのEN/DIS制御 */
    fun enButtons() {
        assertMainThread()
        val testBtn = findViewById<Button>(R.id.testBtn)
        val startBtn = findViewById<Button>(R.id.startBtn)
        val endBtn = findViewById<Button>(R.id.endBtn)
        // With 0 contacts, test and start are disabled. Start is also disabled while the service
        // is running, and end is enabled only while it runs.
        testBtn.setEnabled(Cfg.dsts.size > 0)
        startBtn.setEnabled(!Cfg.srvRungF.get() && Cfg.dsts.size > 0)
        endBtn.setEnabled(Cfg.srvRungF.get())
    }

    //================================================================== 動作中の画面点灯制御など

    /**　動きを検知した時の処理 */
    fun onMotionDetected() {
        // A call while the marker is lit is ignored, so repeated detections don't stack timers.
        if (rungF) return
        rungF = true
        val markerTv = findViewById<TextView>(R.id.motMark)
        // The marker color comes from the theme's markerColor attribute and is cleared to
        // transparent after 500 ms.
        markerTv.setBackgroundColor(getThemesColor(R.attr.markerColor))
        runAfter(500) {
            markerTv.setBackgroundColor(Color.TRANSPARENT)
            rungF = false
        }
    }

    /** テーマから色を取得する */
    private fun getThemesColor(id: Int): Int {
        val typedValue = TypedValue()
        // resolveAttribute is called with resolveRefs true, so typedValue.data holds the final
        // value, which for a color attribute is its ARGB int.
        theme.resolveAttribute(id, typedValue, true)
        return typedValue.data
    }
}
