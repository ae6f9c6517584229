/*
 * Holds a named Int setting stored as a decimal string; setAndSave calls saveVal only when the new
 * value differs from the current one.
 */
package com.belromex.acck

import android.content.Context

/** Int値設定 */
class IntVal(name:String, v:Int, list:MutableList<ValObj>?=null) : ValObj(name, list)
{
	private var v = v

	fun get():Int = v

	fun set(va:Int)
	{
		v = va
	}

	//数値を保存用文字列に変換
	override fun toStr():String =  v.toString()

	//取出文字列を数値に変換格納
	override fun fmStr(str:String)
	{
		v = str.toInt()
	}

	//値設定と保存
	fun setAndSave(va:Int, ctx:Context?=null)
	{
		if (v==va)  return
		v = va
		//保存
		saveVal(ctx)
	}
}
