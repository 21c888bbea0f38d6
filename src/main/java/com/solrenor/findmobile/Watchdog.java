package com.solrenor.findmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * Rede de segurança: um alarme e um job periódico acordam o app, reerguem o
 * serviço e refazem as tarefas de fundo.
 */
public class Watchdog
  extends BroadcastReceiver {
  private static final String TAG = "FindMobile";
  private static final String ACTION = "com.example.findmobile.WATCHDOG";
  /**
   * This is the JobScheduler id, and it must not collide with other jobs of this app.
   */
  private static final int JOB = 11;

  /** Intervalo do alarme e do job periódico. */
  private static final long EVERY_MS = 15L * 60 * 1000;

  static void schedule(Context ctx) {
    // The alarm always uses the same PendingIntent (request code 9, ACTION), so each call replaces
    // the pending alarm instead of adding one.
    alarm(ctx, EVERY_MS);
    try {
      android.app.job.JobScheduler js
        = ctx.getSystemService(android.app.job.JobScheduler.class);
      // A pending job is kept as it is, because scheduling the same id again would replace it and
      // restart its period.
      if (js == null || js.getPendingJob(JOB) != null) return;
      android.app.job.JobInfo.Builder b
        = new android.app.job.JobInfo.Builder(JOB,
          new android.content.ComponentName(ctx, Job.class))
          .setPeriodic(EVERY_MS)
          .setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY)
          .setPersisted(true);
      js.schedule(b.build());
    } catch (RuntimeException e) {
      Log.w(TAG, "no watchdog job: " + e.getMessage());
    }
  }

  /** Alarme daqui a dois segundos. */
  static void soon(Context ctx) { alarm(ctx, 2000); }

  private static void alarm(Context ctx, long inMs) {
    android.app.AlarmManager am = ctx.getSystemService(android.app.AlarmManager.class);
    if (am == null) return;

    android.app.PendingIntent pi
      = android.app.PendingIntent.getBroadcast(ctx, 9,
        new Intent(ctx, Watchdog.class).setAction(ACTION),
        android.app.PendingIntent.FLAG_UPDATE_CURRENT
        | android.app.PendingIntent.FLAG_IMMUTABLE);

    // This is elapsed time since boot, so wall-clock changes do not move it. WAKEUP wakes the
    // device.
    long when = SystemClock.elapsedRealtime() + inMs;
    // Sem permissão de alarme exato (ou se ele falhar), usa o inexato.
    try{
      if(android.os.Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
        am.setAndAllowWhileIdle(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP,when,pi);
      else
        am.setExactAndAllowWhileIdle(
        android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP,when,pi);
    }catch(RuntimeException e){
      am.setAndAllowWhileIdle(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP,when,pi);
    }
  }

  @Override
  public void onReceive(Context ctx,Intent in) {
    // goAsync keeps the broadcast alive until run finishes it from the background task.
    run(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx,
      "alarm",goAsync());
  }

  /**
   * @param done resultado do broadcast, encerrado ao fim; null quando chamado pelo job
   */
  static void run(Context ctx,String why,android.content.BroadcastReceiver.PendingResult done) {
    Core core = Core.get(ctx);
    // Without a circle nothing is rescheduled, so the chain of alarms stops here, but the
    // broadcast must still be finished.
    if (!core.hasCircle()) {
      if (done != null) done.finish();
      return;
    }

    // Each run books the next alarm 15 minutes out, which keeps the chain going.
    schedule(ctx);
    CoreService.start(ctx, why);

    core.background(() ->{
      // finish sits in finally so an exception does not leave the broadcast open.
      try{
        if (!"online".equals(core.connState())) core.poll("poll");
        
        Ble.register(ctx);
        Sms.arm(ctx);

        // Consulta atualização se a última tiver mais de seis horas.
        Updater.get(ctx).checkIfDue(Updater.CLOSED_MS);
        
        } finally {if(done != null) done.finish();}
    });
  }

  /** Job periódico que aciona o guarda. */
  public static class Job
    extends android.app.job.JobService {
    @Override
    public boolean onStartJob(android.app.job.JobParameters p) {
      Watchdog.run(getApplicationContext(), "job", null);
      // The work continues in the background, and false marks the job done at once.
      return false;
    }

    @Override
    public boolean onStopJob(android.app.job.JobParameters p) { return false; }
  }
}
