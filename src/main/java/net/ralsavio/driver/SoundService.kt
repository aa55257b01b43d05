package net.ralsavio.driver

import android.content.Context
import android.media.RingtoneManager

/** Alert sounds. No sound file is shipped: the phone's own notification sound is used. */
object SoundService {
    /** Plays the phone's default notification sound for a new job in the pool. */
    fun playNewDeliveryAlert(context: Context) {
        RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
    }
}
