/*
 * Holds a named Long setting in an AtomicLong, stored as its decimal string; setAndSave calls
 * saveVal only when the new value differs from the current one.
 */
package com.belromex.acck

import android.content.Context
import java.util.concurrent.atomic.AtomicLong

//Long値設定（値はAtomic）
class LongVal(name:String, va:Long, list:MutableList<ValObj>?=null) : ValObj(name, list)
{
	private var v = AtomicLong(va)

	fun get():Long = v.get()

	fun set(va:Long)
	{
		v.set(va)
	}

	//数値を保存用文字列に変換
	override fun toStr():String =  v.toString()

	//取出文字列を数値に変換格納
	override fun fmStr(str:String)
	{
		set(str.toLong())
	}

	//値設定と保存
	fun setAndSave(va:Long, ctx:Context?=null)
	{
		if (get()==va)  return
		set(va)
		//保存
		saveVal(ctx)
	}
}
