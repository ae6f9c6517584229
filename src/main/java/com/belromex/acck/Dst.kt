/*
 * One destination string, treated as an email address when it contains "@".
 */
package com.belromex.acck

class Dst(var str: String) {
	val id: Int = nextDstId++ //Dst登録毎に固有の番号を採番しておく
	
	fun isMailAddr() = str.contains("@")

	/**
	 * The id is kept; only the text changes.
	 */
	fun copyFrom(src: Dst) {str = src.str}
}
