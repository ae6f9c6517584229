/*
 * Dialog for adding, editing or deleting one email destination, with a confirmation code required
 * before OK is enabled. Typing an address enables the confirmation controls, and the confirm
 * button validates the address and sends a code asynchronously into sentCfmCode. Typing in the
 * code field compares against that code, counting attempts in tryCnt, and enables OK on a match.
 * OK and delete both go through updateDst, which changes Cfg, may call regSrcParams, and refreshes
 * MainActivity's list.
 */
package com.belromex.acck

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment

/**
 * A null dst means a new destination is being added; otherwise this one is edited or deleted.
 */
class DstDlg(private val dst: Dst? = null) : DialogFragment() {
    // 画面の回転などで Activity が作り直されても、編集中の dst を保つ
    init { retainInstance = true }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        assertMainThread()
        val act  = requireActivity()
        val inflater = act.layoutInflater
        val dlgView = inflater.inflate(R.layout.dst_dlg, null)

        dst?.let {
            dlgView.findViewById<EditText>(R.id.emailEb).setText(dst.str)
        }
        setEnabled(dlgView)
        dlgView.findViewById<EditText>(R.id.emailEb).
                addTextChgdListener() { setEnabled(dlgView) }
        dlgView.findViewById<Button>(R.id.cfmBtn).setOnClickListener {
            cfmBtnOnClick(dlgView) }
        dlgView.findViewById<EditText>(R.id.cfmEb).
                addTextChgdListener() { cfmEbOnChange(dlgView) }
        dlgView.findViewById<Button>(R.id.dst_okBtn).setOnClickListener {
            okBtnOnClick(dlgView) }
        dlgView.findViewById<Button>(R.id.dst_cancelBtn).
                setOnClickListener { dismiss() }
        delBtnSetListener(dst, dlgView)

        val dlg = AlertDialog.Builder(context).
            setTitle("連絡先").setView(dlgView).create()
        // Touching outside the dialog does not close it.
        dlg.setCanceledOnTouchOutside(false)
        return dlg
    }

    ////////// private functions

    private fun setEnabled(dlgView: View) {
        assertMainThread()
        val eb = dlgView.findViewById<EditText>(R.id.emailEb)
        dlgView.findViewById<TextView>(R.id.cfmRmk).
                text = "メールアドレスを間違えないようにご注意ください。"
        // cfms is true only for non-empty input.
        val cfms   = eb.text?.let { it.length != 0 } ?: false
        val valid  = dst?.let { eb.text.toString() != dst.str } ?: true
        setCfmsEn(dlgView, (cfms && valid))
    }

    private fun setCfmsEn(view: View, f: Boolean) {
        view.findViewById<Button>(R.id.cfmBtn).isEnabled = f
        view.findViewById<TextView>(R.id.cfmTitle).isEnabled = f
        view.findViewById<EditText>(R.id.cfmEb).isEnabled = f
    }

    private fun cfmBtnOnClick(dlgView: View) {
        val eb = dlgView.findViewById<EditText>(R.id.emailEb)
        val addr = eb.text.toString()
        when {
            !isValidAddr(addr) -> {
                showToast(this, "電子メールアドレスの形式が正しくありません。")
                return
            }
            // Adding counts the existing mail destinations, so once there are three, no code is sent
            // for a new one. Editing an existing destination (dst not null) is not limited.
            dst == null && numEMailDst() >= 3 -> {
                showToast(this, "電子メールアドレスは３つまでしか登録できません。")
                return
            }
            else ->
                Cfg.dsts.firstOrNull { it.str == addr }?.run {
                    showToast(this@DstDlg, "この連絡先はすでに登録されています")
                    return
                }
        }
        // After sending, the address field and confirm button are disabled, so the address cannot
        // change once a code has gone out to it.
        if(addr.isNotEmpty()) {
            eb.isEnabled = false
            dlgView.findViewById<Button>(R.id.cfmBtn).isEnabled = false
            // sentCfmCode stays empty until the send returns, and cfmEbOnChange only logs a
            // warning for input typed before then.
            callSuspendFun {
                sentCfmCode = NfySender.sendCfmMsgAsync(NfySender.DstTyp.EMail, addr, requireActivity())
            }
       }
    }

    private fun isValidAddr(addr: String): Boolean {
        return Regex(""".+@.{3,}""").matches(addr)
    }

    private fun numEMailDst(): Int {
        return Cfg.dsts.filter { it.isMailAddr() }.size
    }

    private var tryCnt = 0
    private var sentCfmCode: String = "" // 確認用コード

    private fun cfmEbOnChange(dlgView: View) {
        assertMainThread()
        val code = dlgView.findViewById<EditText>(R.id.cfmEb).text.toString()
        if(code.length == 0) return
        val okb  = dlgView.findViewById<Button>(R.id.dst_okBtn) // 実行ボタン
        // Every non-empty edit disables OK, so changing a code after it matched means it must
        // match again.
        okb.isEnabled  = false;
        if(sentCfmCode.isEmpty()) {
            Msg.putsln("sentCfmCode is empty", Msg.Typ.Warning); return
        }
        // Only input of the full code length is checked, so partial typing neither fails nor uses
        // an attempt.
        if(code.length != sentCfmCode.length) return
        // Attempts one to five are compared; the sixth and later are refused without comparing.
        if(++tryCnt > 5) {
            showToast(this, "試行回数の制限を超えました。キャンセルしてください。")
            return
        }
        if(code != sentCfmCode) {
            showToast(this, "確認コードが一致しません。")
            return
        }
        showToast(this, "確認しました。", Msg.Typ.DbgMsg)
        okb.isEnabled  = true;
    }

    private fun okBtnOnClick(dlgView: View) {
        val emailEb  = dlgView.findViewById<EditText>(R.id.emailEb)
        val emailStr = emailEb.text.toString()
        // This is stricter than isValidAddr: "a@b@cde" passes there but fails here.
        if(!emailStr.matches(Regex("^[^@]+@[^@]+$"))) { // @がちょうど一つ
            showToast(this, "電子メールアドレスの形式が正しくありません：$emailStr", Msg.Typ.DbgMsg)
            return
        }
        updateDst(emailStr)
        dismiss()
    }

    // dst がある場合は削除ボタンを有効にし、確認後に削除する
    private fun delBtnSetListener(dst: Dst?, dlgView: View) {
        assertMainThread()
        dst?.let {
            dlgView.findViewById<Button>(R.id.dst_delBtn).apply {
                isEnabled = true
                val act = requireActivity()
                setOnClickListener {
                    val msg = "この登録を削除してよろしいですか？"
                    SimpleDlg(SimpleDlg.Typ.YesNo, null, msg) { yes ->
                        if(yes) {
                            updateDst(null)
                            dismiss()
                        }
                    }.show(act.supportFragmentManager, "yes_no_dlg")
                }
            }
        }
    }

    // メールアドレスの登録、更新、削除を行う。
    fun updateDst(
            email: String? // null なら delete
    ) {
        // An empty or null email deletes, giving dst and a message only if Cfg.delDst returns
        // true, and a pair of nulls otherwise.
        val (dt, msg) =
            if(email.isNullOrEmpty()) {
                dst?.takeIf { Cfg.delDst(it) }?.let { Pair(dst, "連絡先 ${dst.str} を削除しました")
                } ?: Pair(null, null)
            } else {
                var dt = dst
                when {
                    dt == null -> {
                        dt = Dst(email); Cfg.addDst(dt)
                    }
                    // A changed address is updated on the existing Dst object, which is then
                    // passed to Cfg.addDst again.
                    email != dt.str -> {
                        dt.str = email
                        Cfg.addDst(dt)
                    }
                    else -> dt = null // 変更なし
                }
                // If the address is unchanged, dt is null but the registration message is still
                // shown.
                Pair(dt, "連絡先 $email を登録しました")
            }
        // After a deletion dt is the removed dst, so this branch can also run for deletions.
        if(dt != null && dt.isMailAddr() && Cfg.srvRungF.get()) {
            regSrcParams(true, context)
        }
        msg?.let { showToast(this, it) }
        (activity as? MainActivity)?.showDsts()
    }
}
