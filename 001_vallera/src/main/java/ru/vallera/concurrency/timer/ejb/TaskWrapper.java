package ru.vallera.concurrency.timer.ejb;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.concurrency.Task;

/**
 * Runs a task on a container timer and then reports it to the listener exactly once. A task that
 * fails is logged and reported as well, and is not rethrown, so that the container does not run
 * the timer again and the one waiting for it is never left waiting.
 */
public class TaskWrapper implements Runnable, Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(TaskWrapper.class);

	private final Task task;
	private final TaskListener listener;

	public TaskWrapper(Task task, TaskListener listener) {
		this.task = task;
		this.listener = listener;
	}

	@Override
	public void run() {
		// The task is marked Started before it runs, so its status is already past Inactive while
		// it runs.
		task.setStatus(Task.Status.Started);
		try {
			task.run();
		} catch (RuntimeException e) {
			log.error("Task {} failed", task, e);
		} finally {
			// Completed is set before the listener is called, so the listener sees a finished task
			// even when the run failed.
			task.setStatus(Task.Status.Completed);
			listener.taskCompleted(task);
		}
	}
}
