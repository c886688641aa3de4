package app.screen.core;

import android.content.Context;

import app.core.EventMessage;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives several countdowns from one one-second tick. Each counter drops by one per tick, and its
 * task fires when the counter reaches zero. The counter is then set back to its full period.
 */
public class PeriodicTasks
{
    public long pingTicks;
    public long socketTicks;
    public long flushTicks;
    public long gcTicks;
    public final Context context;
    public Timer timer;

    /**
     * Counters start at their full period, and the first tick comes one second after start. So
     * ping, socket and flush first fire on tick 30 (about 30 s in), and garbage collection first
     * fires on tick 60.
     */
    public PeriodicTasks(Context context)
    {
        // timer
        timer = null;

        // remember context
        this.context = context;

        // setup counters
        socketTicks = 30;
        gcTicks = 60;
        pingTicks = 30;
        flushTicks = 30;
    }

    public static PeriodicTasks create(Context context)
    {
        PeriodicTasks tasks = new PeriodicTasks(context);
        tasks.start(); // automatically start
        return tasks;
    }

    public static void stop(PeriodicTasks tasks)
    {
        if (tasks != null) tasks.stopTimer();
    }

    public final void runTasks()
    {
        sendPing();        // ping every 30 seconds
        reconnectSocket(); // reconnect socket every 30 seconds
        syncScreenTime();  // count down remaining screen seconds every second
        collectGarbage();  // run garbage collection every minute
        flushEvents();     // flush pending events every 30 seconds
    }

    /**
     * Outside kiosk app mode, this brings the player back to the front every 30 ticks.
     */
    public final void sendPing()
    {
        // decrement counter
        --pingTicks;

        // do task when 30 ticks are elapsed (30 seconds).
        if (pingTicks <= 0)
        {
            // check if is not running in screen kiosk app mode
            if (!PreferenceStore.isScreenAppMode(context))
            {
                // open activity player
                PlayerHelper.startPlayer(context);

                // close system dialogs
                PlayerHelper.closeSystemDialogs(context);
            }

            // notify task
            EventMessage.post(new EventMessage(210));

            // reset counter
            pingTicks = 30;
        }
    }

    public final void reconnectSocket()
    {
        // decrement ticks
        --socketTicks;

        // do task every 30 ticks (30 seconds)
        if (socketTicks <= 0)
        {
            // reconnect socket
            ScreenSocket.getInstance(context).reconnect();

            // reset counter
            socketTicks = 30;
        }
    }

    /**
     * Counts ticks, not wall-clock time. schedule(task, delay, period) is fixed-delay, so late
     * ticks make the countdown run slow. Starting from the default 86400, the value reaches 1
     * after 86399 ticks and the next tick sets the expired flag. From then on the flag is set on
     * every tick and the seconds are left unchanged.
     */
    public final void syncScreenTime()
    {
        // get remaining seconds
        long seconds = PreferenceStore.getScreenSeconds(context);

        // decrement seconds to 0
        if (seconds <= 1)
            PreferenceStore.setScreenExpired(context, true);
        else
        {
            // decrement seconds
            if ((seconds -= 1) < 0)
                seconds = 0;

            // update remaining seconds
            PreferenceStore.setScreenSeconds(context, seconds);
        }
    }

    public final void collectGarbage()
    {
        // decrement ticks
        --gcTicks;

        // test every 60 ticks
        if (gcTicks <= 0)
        {
            // run garbage collection
            System.gc();

            // reset counter
            gcTicks = 60;
        }
    }

    public final void flushEvents()
    {
        // decrement ticks
        --flushTicks;

        // test every 30 ticks
        if (flushTicks <= 0)
        {
            // upload pending events
            EventReporter.getInstance(context).uploadPending();

            // reset counter
            flushTicks = 30;
        }
    }

    /**
     * java.util.Timer runs every tick on its own background thread, so all tasks, including the
     * player start, run off the main thread one after another. A slow task delays the rest. Call
     * stopTimer before calling start again, or the old timer keeps ticking alongside the new one.
     */
    public final void start()
    {
        // start new timer
        timer = new Timer();

        // schedule a task to fire every 1 second
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                runTasks();
            }
        }, 1000, 1000);
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the reference is dropped and start creates a
     * new one. Does nothing when already stopped.
     */
    public final void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
