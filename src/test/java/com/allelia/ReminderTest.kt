/*
 * A weekly reminder, followed in one Robolectric test from ConfiguraAlarme through AlarmManager
 * and BroadcastReceiverAlarm. The screen applies its choices when paused, and the alarm is read
 * back from the shadow AlarmManager. The receiver is then called directly to post the notification
 * and to re-arm after a boot broadcast. Finally the screen is reopened to check what it shows,
 * that leaving it unchanged keeps one alarm, and that switching off cancels it. Each step relies
 * on the state the one before left.
 */
package com.allelia

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import com.allelia.learnsing.BroadcastReceiverAlarm
import com.allelia.learnsing.ConfiguraAlarme
import com.allelia.learnsing.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReminderTest : AppTestSupport() {
    /**
     * A getter, so each read sees the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
    /**
     * Checkbox ids used after reopening to list which days are ticked.
     */
    private val days = listOf(R.id.checkBoxDomingo, R.id.checkBoxSegunda, R.id.checkBoxTerca, R.id.checkBoxQuarta,
        R.id.checkBoxQuinta, R.id.checkBoxSexta, R.id.checkBoxSabado)

    @Test
    fun aWeeklyReminderIsSetPostedAndReArmedAfterBoot() {
        val screen = Robolectric.buildActivity(ConfiguraAlarme::class.java).setup()
        screen.get().findViewById<EditText>(R.id.horaNotificacao).setText("07:30")
        // first opened, every day is ticked: the switch clears them, then Monday alone is ticked
        screen.get().findViewById<Switch>(R.id.switchNotificacao).isChecked = false
        screen.get().findViewById<CheckBox>(R.id.checkBoxSegunda).isChecked = true
        // Ticking a day turns the switch back on.
        assertTrue(screen.get().findViewById<Switch>(R.id.switchNotificacao).isChecked)
        // Pausing the screen is what stores the choice and schedules the alarm.
        screen.pause()

        // Monday 07:30 of the current week, moved a week ahead if already past; minutes are
        // compared so the run's own clock drift does not matter.
        val next = Calendar.getInstance().apply {
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); set(Calendar.MINUTE, 30); set(Calendar.HOUR_OF_DAY, 7)
            set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            if (timeInMillis < System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 7)
        }
        val alarm = alarms.single()
        // The alarm repeats every seven days.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.interval)
        assertEquals(next.timeInMillis / 60000, alarm.triggerAtTime / 60000)
        val receiver = ComponentName(app, BroadcastReceiverAlarm::class.java)
        // The receiver must be enabled for it to get the boot broadcast later.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(receiver))

        // the alarm fires: the notification opens MainActivity
        BroadcastReceiverAlarm().onReceive(app, Intent(app, BroadcastReceiverAlarm::class.java))
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        // The notification's intent opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // after a boot the alarms are gone; the boot broadcast sets them again
        val stored = alarms.single()
        (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(stored.operation)
        // Both the alarm and its PendingIntent are cancelled, so re-arming has to schedule from
        // nothing, as after a boot.
        stored.operation!!.cancel()
        BroadcastReceiverAlarm().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // The re-armed alarm lands on the same minute as before.
        assertEquals(next.timeInMillis / 60000, alarms.single().triggerAtTime / 60000)

        // reopened, it shows the switch on and Monday alone; left unchanged, it keeps the alarm
        val again = Robolectric.buildActivity(ConfiguraAlarme::class.java).setup()
        assertTrue(again.get().findViewById<Switch>(R.id.switchNotificacao).isChecked)
        assertEquals(listOf(R.id.checkBoxSegunda), days.filter { again.get().findViewById<CheckBox>(it).isChecked })
        again.pause()
        // Pausing unchanged still leaves exactly one alarm, not a second.
        assertEquals(1, alarms.size)

        // turning the reminder off cancels it
        val off = Robolectric.buildActivity(ConfiguraAlarme::class.java).setup()
        off.get().findViewById<Switch>(R.id.switchNotificacao).isChecked = false
        off.pause()
        // Switching off and pausing leaves no scheduled alarm.
        assertTrue(alarms.isEmpty())
    }
}
