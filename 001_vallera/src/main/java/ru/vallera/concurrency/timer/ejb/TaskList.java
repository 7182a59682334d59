package ru.vallera.concurrency.timer.ejb;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.concurrency.Task;

/**
 * Collects finished tasks and lets one caller block until a given count has arrived; all access
 * goes through this object's monitor.
 */
public class TaskList extends ArrayList<Task> implements TaskListener {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(TaskList.class);

	@Override
	public void taskCompleted(Task task) {
		synchronized (this) {
			// Adding and notifying under the same lock as the wait loop keeps a completion from
			// being missed between the size check and wait().
			this.add(task);
			this.notifyAll();
		}
	}

	public void waitForCompletion(int numTasks) {
		synchronized (this) {
			// The loop rechecks the count after each wakeup, which covers spurious wakeups and
			// completions from other tasks.
			while (numTasks > this.size()) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					// An interrupt is logged and the wait resumes, so interruption does not end
					// the wait.
					log.error("Error occurs while wait for notifyAll", e);
				}
			}
		}
	}
}
