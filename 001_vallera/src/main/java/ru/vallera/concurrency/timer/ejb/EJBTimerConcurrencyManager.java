/*
 * Runs a batch of tasks on container timer threads and blocks the caller until they report back.
 * Each task is wrapped together with one shared TaskList, and the wrapper becomes the info of a
 * zero-delay, non-persistent timer. On expiry the container calls timeoutHandler, which runs the
 * wrapper. The caller waits on that TaskList until it holds as many entries as tasks were
 * submitted.
 */
package ru.vallera.concurrency.timer.ejb;

import java.util.Collection;

import javax.annotation.Resource;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import ru.vallera.concurrency.ConcurrencyManager;
import ru.vallera.concurrency.Task;

@Stateless
@Local
public class EJBTimerConcurrencyManager implements ConcurrencyManager {
	@Resource
	private TimerService timerService;
	
	/**
	 * The container calls this on expiry, and getInfo returns the TaskWrapper given to TimerConfig
	 * when the timer was scheduled.
	 */
	@Timeout
	public void timeoutHandler(Timer timer) {
		TaskWrapper tw = (TaskWrapper)timer.getInfo();
		tw.run();
	}

	/**
	 * Runs without a transaction: under EJB rules a timer created inside one starts only on
	 * commit, so waiting inside it could block before any timer fired.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public void executeAndWait(Collection<Task> tasks) {
		// A null or empty collection returns at once, with nothing scheduled and no wait.
		if (null == tasks || tasks.size() <= 0) { return; }
		TaskList completedTasks = scheduleTasks(tasks);
		// For example, three tasks block here until the list's size reaches 3.
		completedTasks.waitForCompletion(tasks.size());
	}

	private TaskList scheduleTasks(Collection<Task> tasks) {
		TaskList completedTasks = new TaskList();
		for (Task task: tasks) {
			TaskWrapper tw = new TaskWrapper(task, completedTasks);
			// The false flag makes the timer non-persistent, so it does not survive a server
			// restart.
			TimerConfig tc = new TimerConfig(tw, false);
			timerService.createSingleActionTimer(0L, tc);
		}
		return completedTasks;
	}
}
