/*
 * Keeps a named value that subclasses parse from and format to a string, and stores that string in
 * shared preferences under the value's name. Passing a list to the constructor appends the new
 * object to it.
 */
package com.belromex.acck

import android.content.Context
import android.content.SharedPreferences

// (1)「値」を文字列から設定・文字列へ変換する抽象クラス。  -> 具象クラスで実装。
// (2)更に、その値をSharedPreferencesを使って保存する
abstract class ValObj(val name: String, private val list: MutableList<ValObj>?) {
    init {
        // リストが渡されたら自分を登録する
        if (list != null) this.list.add(this)
    }
    fun setVal(pref: SharedPreferences) {
        val s = pref.getString(name, null)
        // A missing key leaves the current value unchanged.
        if (s != null)
            fmStr(s)
    }   //setVal()
    fun saveVal(edit: SharedPreferences.Editor) {
        edit.putString(name, toStr())
    }   //fn saveVal(Editor)
    fun saveVal(ctx: Context? = null) {
        // コンテキスト未指定ならサービスのものを使う
        val ctx2: Context? = ctx ?: Biz.app.acckSrv
        // With neither a given context nor a fallback available, nothing is saved.
        if (ctx2 != null) {
            val editor: SharedPreferences.Editor = ctx2.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
            editor.putString(name, toStr())
            editor.apply()
        }
    }   //fn saveVal()
    abstract fun fmStr(str: String)
    abstract fun toStr(): String
}   //class ValObj{}
