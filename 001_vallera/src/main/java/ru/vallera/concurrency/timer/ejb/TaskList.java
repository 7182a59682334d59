package ru.vallera.concurrency.timer.ejb;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.concurrency.Task;

/**
 * Collects finished tasks and lets one caller block until a given count has arrived; all access
 * goes through this object's monitor. A copy made by serializing the timer info resolves to the
 * list that is waited on, while that wait lasts.
 */
public class TaskList extends ArrayList<Task> implements TaskListener {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(TaskList.class);
	private static final Map<UUID, TaskList> waiting = new ConcurrentHashMap<>();

	private final UUID id = UUID.randomUUID();

	public TaskList() {
		waiting.put(id, this);
	}

	private Object readResolve() {
		TaskList original = waiting.get(id);
		return original != null ? original : this;
	}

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
		waiting.remove(id);
	}
}
