/*
 * Shows an AlertDialog with an OK button or yes/no buttons and reports the choice to okAction as
 * true or false. retainInstance keeps the fields when the Activity is rebuilt. The fragment
 * framework can still create the dialog with the no-argument constructor. In that case okAction is
 * null, so onCreateDialog returns the base dialog.
 */
package com.belromex.acck

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

// シンプルなDialog
class SimpleDlg : DialogFragment {
    private val typ: Typ
    private val title: String?
    private val msg: String?
    private val okAction: ((Boolean)->Unit)?
    // デフォルトコンストラクタと引数付きのコンストラクタの定義
    constructor(typ: Typ,
        title: String?,
        msg: String?,
        okAction: ((Boolean)->Unit)?
    ) : super() {
        this.typ = typ
        this.title = title
        this.msg = msg
        this.okAction = okAction
        // 画面の回転などで Activity が作り直されても、このインスタンス (title, msg, okAction) を保つ
        retainInstance = true
    }

    // デフォルトコンストラクタ (引数を受け取らない)
    constructor() : this(Typ.Ok, null, null, null)

    enum class Typ {
        Ok, YesNo
    }

    // okActionが無ければデフォルトダイアログを返す
    override fun onCreateDialog(svdState: Bundle?): Dialog {
        // Return the dialog, or super's dialog if okAction is null
        return okAction?.let {
            // This branch runs only when okAction is set. The no-argument constructor leaves it
            // null and falls back to super.
            val bld = AlertDialog.Builder(getContext())
            title?.let {bld.setTitle(it)}
            msg?.let {bld.setMessage(it)}
            when (typ) {
                // OK only ever reports true. Closing the dialog without pressing a button never
                // calls okAction.
                Typ.Ok -> bld.setPositiveButton("OK") {dialog, id -> okAction(true)}
                Typ.YesNo -> {
                    bld.setPositiveButton("はい") {dialog, id -> okAction(true)}
                    bld.setNegativeButton("いいえ") { dialog, id -> okAction(false)}
                }
            }
            bld.create()
        } ?: super.onCreateDialog(svdState)
    }
}
