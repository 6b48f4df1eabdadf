package com.evrebex.liblink.message;

import android.graphics.Point;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Instances come only from obtain(), because the constructor is private.
 */
public class PooledTouchEvent {
    private static BlockingDeque<PooledTouchEvent> pool = new LinkedBlockingDeque<>();
    private PooledTouchEvent() {
    }

    /**
     * Pushes a fresh instance when the pool is empty so take() has one; an interrupt also yields a
     * fresh one. Synchronized, so two callers can't both pass the check and wait for the one instance.
     */
    public static synchronized PooledTouchEvent obtain() {
        if (pool.size() == 0) {
            pool.push(new PooledTouchEvent());
        }

        PooledTouchEvent ret;
        try {
            ret = pool.take();

        } catch (InterruptedException e) {
            ret = new PooledTouchEvent();
        }

        return ret;
    }


    /**
     * Fields keep their old values, and obtain() does not reset them.
     */
    public void recycle() {
        pool.push(this);
    }

    public int type;

    public Point position;

    public int x;

    public int y;
}
