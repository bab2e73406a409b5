/*
 * Handles two kinds of broadcast. On a boot-completed or quick-boot action it re-creates the
 * weekly practice alarms from saved preferences. It treats any other intent as an alarm firing and
 * answers it with a notification that opens MainActivity. Each weekday has its own alarm, told
 * apart by a PendingIntent request code from 1 to 7 that doubles as Calendar.DAY_OF_WEEK (1 is
 * Sunday); ConfiguraAlarme sets and cancels alarms with the same codes.
 */
package com.allelia.learnsing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import java.util.Calendar;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.allelia.MainActivity;

public class BroadcastReceiverAlarm extends BroadcastReceiver
{
    /**
     * Channel id used both to build the notification and to create its channel.
     */
    static final String notificationChannelId = "NotificationRoutine";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any of these four actions means the device has just started; AlarmManager alarms do not
        // survive a reboot, so they are rebuilt here.
        if(intent!=null && intent.getAction()!=null && (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals(Intent.ACTION_LOCKED_BOOT_COMPLETED) || intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON") || intent.getAction().equals("com.htc.intent.action.QUICKBOOT_POWERON") ))
        {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intentAlarm = new Intent(context, BroadcastReceiverAlarm.class);
            int i;

            //Verifica se tem algum alarme ativo
            for(i=1;i<=7;i++)
            {
                // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a non-null
                // result for any day means alarms are already registered.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intentAlarm, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if(pendingIntent!=null && alarmManager!=null)
                    //Se tem ja saiu fora porque não tem que por nenhum alarme novo
                    return;
            }

            // Key "1" holds the minute and "2" the hour, both as strings, defaulting to 19:00; "3"
            // plus the day number, for example "32" for Monday, says whether that day is on.
            SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.configuracoesNotificacoes), Context.MODE_PRIVATE);
            String minuto = settings.getString("1", "00");
            String hora = settings.getString("2", "19");

            for (i = 1; i <= 7; i++)
            {
                if (settings.getBoolean("3" + i, false))
                {
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intentAlarm, PendingIntent.FLAG_IMMUTABLE);
                    Calendar cal = Calendar.getInstance();

                    cal.setTimeInMillis(System.currentTimeMillis());
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MINUTE, Integer.parseInt(minuto));
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hora));
                    // Setting DAY_OF_WEEK moves the date within the current week and may land in
                    // the past; asking for Monday 19:00 on a Wednesday gives a past time, so seven
                    // days are added to reach next Monday.
                    cal.set(Calendar.DAY_OF_WEEK, i);

                    if (cal.getTimeInMillis() < System.currentTimeMillis())
                        cal.add(Calendar.DAY_OF_YEAR, 7);

                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
                }
            }


        }
        else
        {
            // The notification opens MainActivity in a fresh task and is dismissed when tapped.
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,  notificationChannelId)
                    .setSmallIcon(R.drawable.ic_microfone_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.microfone))
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.conteudoNotificacao))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            // The channel is created before each notify because newer Android versions do not show
            // notifications posted to a channel that does not exist.
            manager.createNotificationChannel(new NotificationChannelCompat.Builder(notificationChannelId,
                    NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(context.getString(R.string.app_name)).build());
            // A fixed id of 98, so a new alarm replaces an earlier notification that is still
            // showing instead of adding a second one.
            manager.notify(98, builder.build());
        }
    }
}
