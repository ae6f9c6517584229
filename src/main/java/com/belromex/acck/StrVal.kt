/*
 * Holds a named string setting in an AtomicReference and passes name and list to ValObj. toStr and
 * fmStr map it to and from text. setAndSave saves only when the value changes, and update copies
 * an EditText's text without saving.
 */
package com.belromex.acck

import android.app.Activity
import android.content.Context
import android.widget.EditText
import java.util.concurrent.atomic.AtomicReference

class StrVal : ValObj {
    private val v: AtomicReference<String>      // スレッドセーフな変数定義の方法

    // コンストラクタ
    constructor(name:String, va:String,
                list: MutableList<ValObj>? = null) : super(name, list) {
        v = AtomicReference(va)
    }

    fun get(): String = v.get()

    fun set(va:String) { v.set(va) }

    override fun toStr() = get()

    override fun fmStr(str: String) { set(str) }

    // 保存処理付き設定。設定された値が変化する時のみ保存実施
    fun setAndSave(va:String, ctx: Context? = null) {
        // An unchanged value skips saveVal, so repeated calls cause no writes.
        if (get() != va) { set(va); saveVal(ctx) }
    }

    /**
     * Returns true when the field's text differs and has been stored. Saving is left to the
     * caller.
     */
    fun update(acti:Activity, id:Int): Boolean {
        val newStr = acti.findViewById<EditText>(id).text.toString()
        return if (get() == newStr) {
            false
        } else {
            if (Cfg.dbgLev.get() >= 1) Msg.putsln("Upd $name: ${toStr()} → ${newStr}")
            set(newStr); true
        }
    }
}
