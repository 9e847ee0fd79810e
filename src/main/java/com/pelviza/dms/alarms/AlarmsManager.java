package com.pelviza.dms.alarms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Runs alarm actions after a delay, on one timer thread. Each scheduled {@link AlarmTask} is held
 * under a key (for example a device ID) until it has run or is cancelled, so that all the tasks of
 * a key can be cancelled together.
 */
public class AlarmsManager
{
	/**
	 * Created lazily by getInstance, under the class lock.
	 */
	private static AlarmsManager self = null;
	
	/**
	 * A daemon timer (Timer(true)), so it does not keep the JVM running. It is null until the
	 * first schedule and again after terminate.
	 */
	private Timer timer = null;
	/**
	 * cancel(key, task) removes a key once its list empties, so keys do not pile up.
	 */
	private HashMap tasks = new HashMap(); // key -> List of AlarmTask
	
	/**
	 * Singleton instance of this class
	 */
	public static synchronized AlarmsManager getInstance()
	{
		if (self == null)
			self = new AlarmsManager();
		return self;
	}
	
	/**
	 * Runs the given {@link AlarmAction}s in one {@link AlarmTask}, held under key, after the
	 * delay.
	 * 
	 * @param key name under which the task is held
	 * @param actions collection of {@link AlarmAction}s
	 * @param delaySeconds delay in seconds; 0 runs the actions at once
	 */
	public synchronized void schedule(String key, Collection actions, long delaySeconds)
	{
		// The timer is created on first use, and again after terminate.
		if (timer == null)
			timer = new Timer(true);
		AlarmTask task = new AlarmTask(key, actions);
		// Timer takes milliseconds, so 5 seconds gives 5000. If schedule throws, for a negative
		// delay, the task is not listed.
		timer.schedule(task, delaySeconds * 1000);
		// The task cannot remove itself before it is listed: its cancel waits for this lock.
		List keyTasks = (List) tasks.get(key);
		if (keyTasks == null) {
			keyTasks = new ArrayList();
			tasks.put(key, keyTasks);
		}
		keyTasks.add(task);
	}
	
	/**
	 * Cancels all the tasks held under key.
	 */
	public synchronized void cancel(String key)
	{
		// The list is removed first, so a task that later calls cancel(key, task) finds no list
		// and returns.
		List keyTasks = (List) tasks.remove(key);
		if (keyTasks == null)
			return;
		for (Iterator iterator = keyTasks.iterator(); iterator.hasNext();) {
			AlarmTask task = (AlarmTask) iterator.next();
			// Cancelling a task that is already running does not stop that run.
			task.cancel();
		}
	}
	
	/**
	 * Cancels one task held under key (a task that has run calls this to drop itself).
	 */
	public synchronized void cancel(String key, AlarmTask task)
	{
		// The task is cancelled even when its key is no longer listed.
		task.cancel();
		List keyTasks = (List) tasks.get(key);
		if (keyTasks == null)
			return;
		keyTasks.remove(task);
		if (keyTasks.isEmpty())
			tasks.remove(key);
	}
	
	/**
	 * @return true if a task held under key has neither run nor been cancelled
	 */
	public synchronized boolean hasScheduledTasks(String key)
	{
		List keyTasks = (List) tasks.get(key);
		return keyTasks != null && !keyTasks.isEmpty();
	}
	
	/**
	 * Stops the timer and drops all the scheduled tasks; a later schedule starts a new timer.
	 */
	public synchronized void terminate()
	{
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Tasks pending on the cancelled timer never run, so their entries are dropped as well.
		tasks.clear();
	}
	
	private AlarmsManager()
	{
		super();
	}
}
