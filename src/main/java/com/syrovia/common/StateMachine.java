package com.syrovia.common;

import android.os.Handler;
import android.os.Looper;

/**
 * A hierarchical state machine on the main thread. A state's parent is its id with the lowest
 * non-zero hex digit cleared (0x20100100 -> 0x20100000 -> 0x20000000). Enter (0x7F0000F1) and
 * exit (0x7F0000F2) reach only the state concerned; any other message goes to the current state
 * and then to its ancestors until one returns non-zero. The timers deliver 0x7F0000F3, 0x7F0000F4
 * and 0x7F0000F6.
 */
public abstract class StateMachine {
    protected static final int ENTER = 0x7F0000F1;
    protected static final int EXIT = 0x7F0000F2;
    protected static final int TIMER = 0x7F0000F3;
    protected static final int SECOND_TIMER = 0x7F0000F4;
    protected static final int TIMEOUT = 0x7F0000F6;

    private final String name;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timer = () -> sendMessage(TIMER, 0, null);
    private final Runnable secondTimer = () -> sendMessage(SECOND_TIMER, 0, null);
    private final Runnable timeout = () -> sendMessage(TIMEOUT, 0, null);
    private int state;

    protected StateMachine(String name) {
        this.name = name;
    }

    public abstract int onMessage(int state, int what, int arg1, Object obj);

    private static int parentOf(int state) {
        for (int shift = 0; shift < 32; shift += 4) {
            if ((state & (0xF << shift)) != 0) {
                return state & ~(0xF << shift);
            }
        }
        return 0;
    }

    private static boolean isWithin(int state, int ancestor) {
        for (; state != 0; state = parentOf(state)) {
            if (state == ancestor) {
                return true;
            }
        }
        return false;
    }

    public final synchronized void changeState(int target) {
        int common = state;
        while (common != 0 && !isWithin(target, common)) {
            onMessage(common, EXIT, 0, null);
            common = parentOf(common);
        }
        state = target;
        enterDown(common, target);
    }

    private void enterDown(int common, int target) {
        if (target != common) {
            enterDown(common, parentOf(target));
            onMessage(target, ENTER, 0, null);
        }
    }

    public final synchronized int sendMessage(int what, int arg1, Object obj) {
        for (int s = state; s != 0; s = parentOf(s)) {
            int result = onMessage(s, what, arg1, obj);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Runs the task at once on the main thread, or queues it there from any other thread.
     */
    public final void post(Runnable task) {
        if (Looper.myLooper() == handler.getLooper()) {
            task.run();
        } else {
            handler.postDelayed(task, this, 0L);
        }
    }

    private void start(Runnable task, long delayMillis) {
        handler.removeCallbacks(task, this);
        handler.postDelayed(task, this, delayMillis);
    }

    protected final void startTimer(long delayMillis) {
        start(timer, delayMillis);
    }

    protected final void stopTimer() {
        handler.removeCallbacks(timer, this);
    }

    protected final void startSecondTimer(long delayMillis) {
        start(secondTimer, delayMillis);
    }

    protected final void stopSecondTimer() {
        handler.removeCallbacks(secondTimer, this);
    }

    protected final void startTimeout(long delayMillis) {
        start(timeout, delayMillis);
    }

    protected final void stopTimeout() {
        handler.removeCallbacks(timeout, this);
    }

    /**
     * Cancels the timers and every task posted but not yet run.
     */
    protected final void cancelAll() {
        handler.removeCallbacksAndMessages(this);
    }

    @Override
    public String toString() {
        return name + "[0x" + Integer.toHexString(state) + "]";
    }
}
