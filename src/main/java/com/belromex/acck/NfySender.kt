/*
 * Builds notification texts from the Cfg values and sends them through HttpSender. sendNfysAsync
 * builds a title and a body for each Typ and adds the battery level and an extra warn field.
 * sendCfmMsgAsync emails a random six-digit code and returns it so the caller can check what the
 * user types. sendHbAsync sends a heartbeat at most once per alarmItv seconds and sets lastHbUtm
 * only when the send succeeds.
 */
package com.belromex.acck

import android.content.Context
import java.security.SecureRandom
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.random.asKotlinRandom

object NfySender {
    suspend fun sendNfysAsync(typ:Typ, ctx:Context):Boolean {
        val formatter = DateTimeFormatter.ofPattern("M月d日 H:mm:ss", Locale.JAPAN)
        // lastMovedUtm is in epoch milliseconds and is shown as, for example, "3月5日 9:07:02".
        val lastMovedDtStr = unixMSecToDt(Cfg.lastMovedUtm.get()).format(formatter)
        val preStr = preStr()
        // The result looks like "3月5日 9:07:02（2時間5分前）".
        val strAtPreStr = "$lastMovedDtStr（${preStr}前）"
        var nfyTitle = appName
        var nfyMsg = ""
        var adt = ""
        // This is the number of the warning being sent, quietNfiCnt plus one. It is not stored
        // here.
        val warnCnt = Cfg.quietNfiCnt.get() + 1
        when (typ) {
            Typ.TestNfy -> nfyMsg = "テスト送信　「${Cfg.tagName.get()}」は${strAtPreStr}に使用されました。"
            Typ.PeriNfy -> {
                nfyTitle = "${nfyTitle}・定期報告"
                nfyMsg = "定期報告　「${Cfg.tagName.get()}」は${strAtPreStr}に使用されました。"
            }
            Typ.MotionlessNfy -> {
                // The count suffix appears only from the second warning onward, as in "（2回目）".
                val timeCntStr = if (warnCnt >= 2) "（${warnCnt}回目）" else ""
                nfyTitle = "${nfyTitle}・不使用の連絡$timeCntStr"
                nfyMsg = "「${Cfg.tagName.get()}」は${strAtPreStr}から使用されていません。"
                // adt begins with the separator, so the warn field is added only for the warning
                // and resume types. MovedNfy sends warn:0.
                adt = "<Asp_eV4G7/>warn:$warnCnt"
            }
            Typ.MovedNfy -> {
                nfyTitle = "${nfyTitle}・使用再開の連絡"
                nfyMsg = "「${Cfg.tagName.get()}」は${strAtPreStr}に使用されました。"
                adt = "<Asp_eV4G7/>warn:0"
            }
        }

        // The battery line is added only when batteryR is zero or more.
        if (Cfg.batteryR.get() >= 0) {
            nfyMsg = "$nfyMsg\n（バッテリー残存率 ${Cfg.batteryR.toStr()}%）"
        }
        val nfyBody = "$nfyMsg\nhttps://www.example-vendor.example/acck/"
        val urlStr = "nfy"
        // The title and body are joined by the separator tag, and adt adds a third field only when
        // it is not empty.
        val urlArgs = "$nfyTitle<Asp_eV4G7/>$nfyBody$adt"
        val ret = HttpSender.sendReqAsync(urlStr, urlArgs)
        if (Cfg.dbgLev.get() >= 1) {
            val adtStr = if (adt.isNotEmpty()) "(adt=$adt)" else ""
            Msg.putsln("Nfy sent: ${nfyMsg}${adtStr}")
        }

        return ret
    }

    enum class Typ {
        TestNfy, PeriNfy, MotionlessNfy, MovedNfy
    }

    // 確認メッセージ送信
    enum class DstTyp {
        None, EMail
    }
    suspend fun sendCfmMsgAsync(typ:DstTyp, dst:String, ctx: Context): String {
        // The caller must be on the main thread.
        assertMainThread()
        return when(typ) {
            DstTyp.EMail -> {
                // The code is taken from 100000..999999 inclusive using SecureRandom, so it always
                // has six digits.
                val checkCode = getNum(100000, 999999)
                val title = "${appName}アプリへの登録"
                val body = "この" +
                    "メールアドレスを端末「${Cfg.tagName.toStr()}」の${appName}アプリの" +
                    "連絡先として登録しようとしています。\n確認コードは $checkCode " +
                    "です。\nhttps://www.example-vendor.example/acck/"
                val urlStr = "send_mail"
                val urlArgs = "$dst<Asp_eV4G7/>" +
                        "$title<Asp_eV4G7/>$body"
                HttpSender.sendReqAsync(urlStr, urlArgs)
                checkCode.toString()
            }
            // None sends nothing and returns an empty code.
            DstTyp.None -> ""
        }
    }

    private fun getNum(min: Int, max: Int): Int {
        return (min..max).random(SecureRandom().asKotlinRandom())
    }

    private fun preStr(): String {
        // The time is split from the elapsed ms: 7,530,000 gives hr 2 and min 5, or "2時間5分", and
        // 45,000 gives "45秒".
        val preMSec = System.currentTimeMillis() - Cfg.lastMovedUtm.get()
        val  hr = preMSec / 3600000
        val min = (preMSec / 60000) % 60
        val sec = (preMSec / 1000) % 60
        return when {
            hr != 0L -> "%d時間%d分".format(hr, min)
            min != 0L -> "%d分".format(min)
            else -> "%d秒".format(sec)
        }
    }

    suspend fun sendHbAsync() {
        val now = System.currentTimeMillis()
        // alarmItv is in seconds. With lastHb 1,000,000 and alarmItv 600, nothing is sent until
        // now reaches 1,600,000.
        if (Cfg.lastHbUtm.get() + Cfg.alarmItv.get() * 1000 > now) { // Hb間隔待ち
            return                          // 時機尚早のため終了
        }

        if (Cfg.dbgLev.get() >= 1) Msg.putsln("Hb")
        val utSec = Cfg.lastMovedUtm.get() / 1000
        val ret = HttpSender.sendReqAsync("hb", "$utSec<Asp_eV4G7/>${Cfg.batteryR.toStr()}")
        if (Cfg.dbgLev.get() >= 1) Msg.putsln("Heartbeat ${if (ret) "done" else "failed"}")
        if (ret) {      // 転送成功の場合
            // Only a successful send moves the time forward, so a failed heartbeat is tried again
            // on the next call.
            Cfg.lastHbUtm.set(now)        // Hb成功時刻を更新
        }
    }
}
