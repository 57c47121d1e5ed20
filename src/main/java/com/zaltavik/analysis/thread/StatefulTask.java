/*
 * Wraps a Runnable with an idle, running or done state that callers can poll; reset puts it back
 * to idle.
 */
package com.zaltavik.analysis.thread;

public class StatefulTask implements Runnable {
	final byte IDLE = -1;
	final byte RUNNING = 1;
	final byte DONE = 0;
	
	byte state = IDLE;
	Runnable task;

	public StatefulTask() {
		super();
	}

	public StatefulTask(Runnable r) {
		task = r;
	}

	public void setTask(Runnable r) {
		task = r;
	}

	public boolean isDone() {
		return state == DONE;
	}

	@Override
	public void run() {
		state = RUNNING;
		try {
			task.run();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Set in finally, so a throwing or null task still ends done.
			state = DONE;
		}
	}

	public void reset() {
		state = IDLE;
	}

	public boolean isRunning() {
		return state == RUNNING;
	}

	public boolean isIdle() {
		return state == IDLE;
	}
}
