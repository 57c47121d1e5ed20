/*
 * Base for sessions that keep items of type T in a shared list and run work on their own handler
 * thread. Subclasses guard the list and the running and scheduled flags with the paired lock
 * helpers, and each lock call needs an unlock on the same thread.
 */
package com.zaltavik.analysis.session;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractDbSession<T> {
    private ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private Lock readLock = rwLock.readLock();
    private Lock writeLock = rwLock.writeLock();

    protected Handler mHandler;

    protected List<T> queue = new ArrayList<T>();
    public boolean running;
    public boolean scheduled;

    public AbstractDbSession() {
        // Each instance starts its own looper thread, so work posted to mHandler runs in order on
        // that one thread.
        HandlerThread thread = new HandlerThread("alydbsession");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    protected void lockWrite(){
        writeLock.lock();
    }

    protected void unlockWrite(){
        writeLock.unlock();
    }

    protected void unlockRead(){
        readLock.unlock();
    }

    protected void lockRead(){
        readLock.lock();
    }
}
