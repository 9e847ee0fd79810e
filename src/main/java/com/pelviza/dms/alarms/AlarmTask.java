package com.pelviza.dms.alarms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

/**
 * This class represents a stored alarm action, which can be scheduled for execution (in 
 * a timer for example).
 */
public class AlarmTask extends TimerTask
{
	/**
	 * key is the name under which AlarmsManager holds this task; run() uses it to cancel itself
	 * after executing.
	 */
	Collection alarmActions = null;
	String key;
	private List listeners;
	
	public AlarmTask(String key, Collection alarmActions)
	{
		super();
		this.key = key;
		this.alarmActions = alarmActions;
		listeners = new ArrayList();
	}
	
	/**
	 * This method will be invoked by the containing timer when the associated
	 * {@link AlarmAction}s need to be executed
	 */
	public void run()
	{
		if (alarmActions != null) {
			for (Iterator iterator = alarmActions.iterator(); iterator.hasNext();) {
				AlarmAction element = (AlarmAction) iterator.next();
				
				element.execute();
			}
		}
		// Listeners are told before the task is removed from AlarmsManager, and only after every
		// action has run; an exception from execute skips both.
		notifyTaskCompleted();
		AlarmsManager.getInstance().cancel(key, this);
	}
    
	public void addListener( AlarmTaskListener trapListener )
    {
        synchronized( listeners )
        {
            listeners.add( trapListener );
        }
    }
    
    public void removeListener( AlarmTaskListener trapListener )
    {
        synchronized( listeners )
        {
            listeners.remove( trapListener );
        }
    }
    
    public void notifyTaskCompleted()
    {
        // Listeners are called while the list is locked, so a listener that adds or removes
        // listeners on this task from another thread blocks until the notification ends.
        synchronized( listeners )
        {
        	for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
        		AlarmTaskListener listener = (AlarmTaskListener) iterator.next();
				listener.taskCompleted(this);
			}
        }
    }
    
}
