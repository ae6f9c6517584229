/*
 * Double setting held in an AtomicReference, converted to and from text by toStr and fmStr. It can
 * be filled from an EditText with range checks. hsStr turns the hours value into whole seconds, so
 * 1.5 gives "5400" and the fraction is truncated. setAndSave saves only when the value actually
 * changes.
 */
package com.belromex.acck

import android.app.Activity
import android.content.Context
import android.widget.EditText
import java.util.concurrent.atomic.AtomicReference

class DblVal(name: String, va: Double, lst: MutableList<ValObj>? = null): ValObj(name, lst) {
	private val v = AtomicReference<Double>(va)
	fun get(): Double = v.get()
	fun set(va: Double) {v.set(va)}
	override fun toStr(): String = toStr(get())
	override fun fmStr(str: String) = set(str.toDouble())
	fun hsStr(): String = (get() * 60 * 60).toInt().toString()

	fun setAndSave(va: Double, ctx: Context? = null) {if(get() != va) {set(va); saveVal(ctx)}}

	//idのEditTextの値をvに代入する。
	fun update(acti: Activity, id: Int, min: Double? = null, max: Double? = null, name: String? = null, zeroOkF:Boolean = false): Boolean 
		= update(acti, acti.findViewById<EditText>(id), min, max, name, zeroOkF)

	//ebの値をvに代入する。
	private fun update(act: Context, eb: EditText, min: Double? = null, max: Double? = null, name: String? = null, zeroOkF:Boolean = false): Boolean {
		// A null from alyAsDouble ends the update with false and no change.
		val v = alyAsDouble(eb, act) ?: return false
		if((min != null && v < min)  || (max != null && v > max)) {
			// With min 0.25 and zeroOkF set, 0.0 is accepted but 0.1 is rejected.
			if(!(zeroOkF && v == 0.0)) {
				showToast(
					act,
					"${name}の指定値「${v}」は範囲外です",
					Msg.Typ.DbgMsg
				)
				// The box is reset to the current value so the rejected text does not stay shown.
				eb.setText(toStr())
				return false
			}
		}
		// An unchanged value also returns false, so true means the value was set. Saving is left
		// to the caller.
		if(get() == v) return false
		if(Cfg.dbgLev.get() >= 1) Msg.putsln("Upd $name: ${toStr()} → ${v}")
		set(v)
		return true
	}
	
}
