package com.minodor.animatemefree.structure.animation;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Repeating timer that runs its callback on the main thread
 */
public class AnimationTimer
{
    /**
     * callback is executed when timer is fired
     */
    public interface Callback
    {
        void onExecute();
    }
    private Callback callback;

    ScheduledExecutorService    timer       = Executors.newSingleThreadScheduledExecutor();
    ScheduledFuture<?>          currentTask =null;

    /**
     * boolean to track state of interval timer.
     */
    boolean     isRunning   = false;
    Runnable    tick        = new Runnable()
    {
        @Override
        public void run()
        {
            // The executor thread only schedules the work. The callback runs on the main looper,
            // so Animation state is changed on the UI thread.
            Handler h =  new Handler(Looper.getMainLooper());
            h.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A tick posted before stop() is skipped.
                    if( callback != null && isRunning )
                        callback.onExecute();
                }
            });
        }
    };

    /**
     * interval between playback frames
     */
    int interval = 100;

    /**
     * start time, execute the callback , then continuously execute it with the interval
     */
    public void start()
    {
        if( isRunning == false )
        {
            // The initial delay is 0, so the first tick fires at once. The interval is read only
            // here, which is why setInterval needs a restart. Because the rate is fixed, late
            // ticks can pile up in the main queue.
            currentTask = this.timer.scheduleAtFixedRate(tick, 0, interval, TimeUnit.MILLISECONDS);
            isRunning = true;
        }
    }

    /**
     * is the timer running?
     * @return true if running
     */
    public boolean isRunning()
    {
        return isRunning;
    }

    /**
     * stop the timer
     */
    public void stop()
    {
        if( isRunning )
        {
            isRunning = false;
            // cancel(false) does not interrupt a tick that is already running; a post already
            // queued on the main thread sees isRunning false and does nothing.
            currentTask.cancel(false);
            currentTask = null;
        }
    }

    /**
     * Set the interval the callback is repeated
     * NOTE : only takes effect when the timer restarts.
     *        set this before calling start()
     * @param milliseconds interval between events
     */
    public void setInterval( int milliseconds )
    {
        interval = milliseconds;
    }

    /**
     * callback is called each interval
     * @param callback to call when timer fires
     */
    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }
}
