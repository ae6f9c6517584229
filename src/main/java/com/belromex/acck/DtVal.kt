/*
 * Holds one named date-time in an AtomicReference, converting it to and from text with toStrYS and
 * parseStrYS.
 */
package com.belromex.acck

import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicReference

class DtVal(name: String, va: LocalDateTime, list: MutableList<ValObj>? = null)
    : ValObj(name, list)
{
    private var v = AtomicReference(va)

    fun get(): LocalDateTime {
        return v.get()
    }

    fun set(va: LocalDateTime) {
        v.set(va)
    }

    override fun toStr(): String { return toStrYS(get()) }
    override fun fmStr(str: String) { set(parseStrYS(str)) }
}
