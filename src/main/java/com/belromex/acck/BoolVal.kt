/*
 * Holds a named boolean setting in a ValObj, with an optional group. It converts to and from text
 * for storage and can copy its value from a checkbox on an activity.
 */
package com.belromex.acck

import android.app.Activity
import android.widget.CheckBox
import com.belromex.acck.Msg.putsln

class BoolVal(name: String, v: Boolean, gr: MutableList<ValObj>? = null) : ValObj(name, gr) {
        fun get(): Boolean {
                return v
        }

        fun set(va: Boolean) {
                v = va
        }

        override fun toStr(): String {
                return v.toString()
        }

        override fun fmStr(str: String) {
                // toBoolean gives true only for "true" in any letter case; any other text gives
                // false.
                v = str.toBoolean()
        }

        /**
         * Returns true only when the checkbox differs from the stored value, so callers learn
         * whether anything changed.
         */
        fun update(acti: Activity, id: Int): Boolean {
                val cb = acti.findViewById<CheckBox>(id)
                val newV = cb.isChecked
                if (v == newV) {
                        return false
                }
                if (Cfg.dbgLev.get() >= 1) {
                        putsln("Upd ${name}: ${v} \u2192 ${newV}")
                }
                v = newV
                return true
        }

        private var v: Boolean = v
}
