/*
 * Screen where the user picks a notification time and the weekdays on which practice alarms fire,
 * with a master switch that checks or clears all seven days at once. Choices become alarms only in
 * onPause, which saves the time to shared preferences under "1" (minute) and "2" (hour). It then
 * schedules each day with alarmeRecorrente or cancels it with cancelarAlarmeRecorrente, and both
 * record the day under "3" plus its number. BroadcastReceiverAlarm reads the same request codes
 * 1..7 and keys after a reboot. On later openings onCreate clears each day box whose PendingIntent
 * no longer exists.
 */
package com.allelia.learnsing;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TimePicker;

import java.util.Calendar;

public class ConfiguraAlarme extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{

    /**
     * One box per weekday, Sunday first, matching day numbers 1..7 used both as
     * Calendar.DAY_OF_WEEK and as request codes.
     */
    private CheckBox domingo;
    private CheckBox segunda;
    private CheckBox terca;
    private CheckBox quarta;
    private CheckBox quinta;
    private CheckBox sexta;
    private CheckBox sabado;
    /**
     * Holds the chosen time as "HH:mm" text; filled by onCreate and the time picker, then parsed
     * in onPause and alarmeRecorrente.
     */
    private EditText horaNotificacao;
    private Switch checkBoxNotificacao;
    private Button okButton;
    private SharedPreferences settings;
    private final Calendar calendar = Calendar.getInstance();
    /**
     * mostrarBotao stays true only until the first onPause writes false to key "3"; setarFalse
     * marks that onCheckedChanged itself is turning the switch on, so the nested switch callback
     * does not check every day.
     */
    private boolean mostrarBotao = true, setarFalse = false;

    /**
     * The text must contain a colon; "07:30" yields hour 7 and minute 30. Because the
     * PendingIntent uses dia as its request code, calling this again for the same day replaces the
     * earlier alarm instead of adding one.
     */
    private void alarmeRecorrente (int dia)
    {
        String horaSelecionada = horaNotificacao.getText().toString().substring(0, horaNotificacao.getText().toString().indexOf(":"));
        String minutoSelecionado = horaNotificacao.getText().toString().substring(horaNotificacao.getText().toString().indexOf(":") + 1);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, Integer.parseInt(minutoSelecionado));
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(horaSelecionada));
        cal.set(Calendar.DAY_OF_WEEK, dia);
        // As in the receiver, a time already past in the current week is pushed seven days ahead.
        if (cal.getTimeInMillis() < System.currentTimeMillis())
            cal.add(Calendar.DAY_OF_YEAR, 7);

        AlarmManager am = (AlarmManager) ConfiguraAlarme.this.getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent(ConfiguraAlarme.this, BroadcastReceiverAlarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ConfiguraAlarme.this, dia, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);

        SharedPreferences.Editor prefs = settings.edit();
        prefs.putBoolean("3" + dia, true);
        prefs.apply();
    }

    /**
     * Cancelling the PendingIntent as well as the alarm is what makes later FLAG_NO_CREATE
     * lookups, here and in the receiver, return null for this day. The day is marked off even when
     * no alarm was found.
     */
    private void cancelarAlarmeRecorrente (int dia)
    {
        AlarmManager alarmManager = (AlarmManager) ConfiguraAlarme.this.getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent(ConfiguraAlarme.this, BroadcastReceiverAlarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ConfiguraAlarme.this, dia, alarmIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if(pendingIntent!=null && alarmManager!=null)
        {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }

        SharedPreferences.Editor prefs = settings.edit();
        prefs.putBoolean("3" + dia, false);
        prefs.apply();
    }

    /**
     * Keeps the master switch and the day boxes in step; each setChecked re-enters this method.
     * Turning the switch on or off sets all seven days to match. Clearing the last checked day
     * turns the switch off, whose nested call then clears the days, already clear.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (buttonView == checkBoxNotificacao && !setarFalse)
        {
            if (buttonView.isChecked())
            {
                domingo.setChecked(true);
                segunda.setChecked(true);
                terca.setChecked(true);
                quarta.setChecked(true);
                quinta.setChecked(true);
                sexta.setChecked(true);
                sabado.setChecked(true);
            }
            else
            {
                domingo.setChecked(false);
                segunda.setChecked(false);
                terca.setChecked(false);
                quarta.setChecked(false);
                quinta.setChecked(false);
                sexta.setChecked(false);
                sabado.setChecked(false);
            }
        }
        else if (!checkBoxNotificacao.isChecked() && buttonView != checkBoxNotificacao && buttonView.isChecked())
        {
            // Must be set before setChecked: the nested call for the switch reads it, skips the
            // select-all branch and ends by resetting it in the else branch.
            setarFalse = true;
            checkBoxNotificacao.setChecked(true);
        }
        else
            setarFalse = false;

        // Runs after the branches above and only for day boxes, so unchecking every day by hand
        // turns the switch off.
        if (checkBoxNotificacao.isChecked() && (buttonView == domingo || buttonView == segunda || buttonView == terca || buttonView == quarta || buttonView == quinta || buttonView == sexta || buttonView == sabado))
        {
            if (!domingo.isChecked() && !segunda.isChecked() && !terca.isChecked() && !quarta.isChecked() && !quinta.isChecked() && !sexta.isChecked() && !sabado.isChecked())
                checkBoxNotificacao.setChecked(false);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == horaNotificacao)
        {
            // The picker starts at the current clock time, not the saved one, and uses the 24-hour
            // format.
            final Calendar c = Calendar.getInstance();
            int hora = c.get(Calendar.HOUR_OF_DAY);
            int minuto = c.get(Calendar.MINUTE);

            TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
            {
                @Override
                public void onTimeSet(TimePicker view, int hora, int minuto)
                {
                    // Single digits are padded so the field keeps the "HH:mm" form that later
                    // parsing needs; 9 and 5 give "09:05".
                    final String minuto2 = String.valueOf(minuto).length() == 1 ? "0" + minuto : String.valueOf(minuto);
                    final String hora2 = String.valueOf(hora).length() == 1 ? "0" + hora : String.valueOf(hora);
                    horaNotificacao.setText(hora2 + ":" + minuto2);
                }
            }, hora, minuto, true);
            timePickerDialog.setTitle("Select Time");
            timePickerDialog.show();
        }
        else if (v == okButton)
        {
            // Finishing leads to onPause, which is where the alarms are actually written.
            ConfiguraAlarme.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_configura_alarme);

        domingo = (CheckBox) findViewById(R.id.checkBoxDomingo);
        domingo.setOnCheckedChangeListener(this);
        segunda = (CheckBox) findViewById(R.id.checkBoxSegunda);
        segunda.setOnCheckedChangeListener(this);
        terca = (CheckBox) findViewById(R.id.checkBoxTerca);
        terca.setOnCheckedChangeListener(this);
        quarta = (CheckBox) findViewById(R.id.checkBoxQuarta);
        quarta.setOnCheckedChangeListener(this);
        quinta = (CheckBox) findViewById(R.id.checkBoxQuinta);
        quinta.setOnCheckedChangeListener(this);
        sexta = (CheckBox) findViewById(R.id.checkBoxSexta);
        sexta.setOnCheckedChangeListener(this);
        sabado = (CheckBox) findViewById(R.id.checkBoxSabado);
        sabado.setOnCheckedChangeListener(this);
        checkBoxNotificacao = (Switch) findViewById(R.id.switchNotificacao);
        checkBoxNotificacao.setOnCheckedChangeListener(this);
        horaNotificacao = (EditText) findViewById(R.id.horaNotificacao);
        horaNotificacao.setOnClickListener(this);

        // Same preferences file that the receiver reads after a reboot.
        settings = getSharedPreferences(getString(R.string.configuracoesNotificacoes), MODE_PRIVATE);
        // Defaults to true, so on a first opening the day boxes keep their layout state and are
        // not checked against live alarms.
        mostrarBotao = settings.getBoolean("3", true);

        String minuto;
        String hora;
        if (calendar != null)
        {
            // Without a saved time, the current hour and minute are used.
            minuto = settings.getString("1", String.valueOf(calendar.get(Calendar.MINUTE)));
            hora = settings.getString("2", String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
        }
        else
        {
            minuto = settings.getString("1", String.valueOf(Calendar.getInstance().get(Calendar.MINUTE)));
            hora = settings.getString("2", String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
        }

        // Saved values are already padded by the way onPause stores them; this pads the clock
        // fallback, so 7 and 5 give "07:05".
        minuto = minuto.length() == 1 ? "0" + minuto : minuto;
        hora = hora.length() == 1 ? "0" + hora : hora;

        horaNotificacao.setText(hora + ":" + minuto);


        // Each day whose PendingIntent cannot be found is shown unchecked, while days with an
        // alarm keep their layout state. If no day has an alarm the switch is turned off, which
        // through onCheckedChanged clears every day box.
        if (!mostrarBotao)
        {
            int i;
            AlarmManager alarmManager = (AlarmManager) ConfiguraAlarme.this.getSystemService(ALARM_SERVICE);
            Intent intentAlarm = new Intent(ConfiguraAlarme.this, BroadcastReceiverAlarm.class);

            boolean temAlarme = false;
            for (i = 1; i <= 7; i++)
            {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(ConfiguraAlarme.this, i, intentAlarm, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (!(pendingIntent != null && alarmManager != null))
                {
                    switch (i)
                    {
                        case 1:
                            domingo.setChecked(false);
                            break;
                        case 2:
                            segunda.setChecked(false);
                            break;
                        case 3:
                            terca.setChecked(false);
                            break;
                        case 4:
                            quarta.setChecked(false);
                            break;
                        case 5:
                            quinta.setChecked(false);
                            break;
                        case 6:
                            sexta.setChecked(false);
                            break;
                        case 7:
                            sabado.setChecked(false);
                            break;
                    }
                }
                else
                    temAlarme = true;
            }
            if (!temAlarme)
                checkBoxNotificacao.setChecked(false);
        }

        okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ComponentName receiver = new ComponentName(this, BroadcastReceiverAlarm.class);
        PackageManager pm = this.getPackageManager();
        // The receiver component is set to enabled, with DONT_KILL_APP keeping the process alive,
        // so the boot broadcasts that rebuild alarms can reach it.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        SharedPreferences.Editor prefs = settings.edit();
        // From the next opening on, onCreate checks the day boxes against live alarms.
        prefs.putBoolean("3", false);
        String hora = horaNotificacao.getText().toString().substring(0, horaNotificacao.getText().toString().indexOf(":"));
        String minuto = horaNotificacao.getText().toString().substring(horaNotificacao.getText().toString().indexOf(":") + 1);
        // The time is stored as the two text halves, so "07:05" saves minute "05" and hour "07";
        // the receiver turns them back into numbers with Integer.parseInt.
        prefs.putString("1", minuto);
        prefs.putString("2", hora);
        prefs.apply();

        // Each pause handles all seven days: checked days are rescheduled, replacing the previous
        // alarm for that day, and unchecked ones are cancelled, so the alarms follow the boxes
        // once the screen is left.
        if (domingo.isChecked())
            alarmeRecorrente(1);
        else
            cancelarAlarmeRecorrente(1);
        if (segunda.isChecked())
            alarmeRecorrente(2);
        else
            cancelarAlarmeRecorrente(2);
        if (terca.isChecked())
            alarmeRecorrente(3);
        else
            cancelarAlarmeRecorrente(3);
        if (quarta.isChecked())
            alarmeRecorrente(4);
        else
            cancelarAlarmeRecorrente(4);
        if (quinta.isChecked())
            alarmeRecorrente(5);
        else
            cancelarAlarmeRecorrente(5);
        if (sexta.isChecked())
            alarmeRecorrente(6);
        else
            cancelarAlarmeRecorrente(6);
        if (sabado.isChecked())
            alarmeRecorrente(7);
        else
            cancelarAlarmeRecorrente(7);
    }
}
