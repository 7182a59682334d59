package ru.vallera.concurrency.timer.ejb;

import java.io.Serializable;

import ru.vallera.concurrency.Task;

/**
 * Runs a task on a container timer and then reports it to the listener, also when the task
 * fails, so that the one waiting for it is never left waiting.
 */
public class TaskWrapper implements Runnable, Serializable {

	private static final long serialVersionUID = 1L;

	private final Task task;
	private final TaskListener listener;

	public TaskWrapper(Task task, TaskListener listener) {
		this.task = task;
		this.listener = listener;
	}

	@Override
	public void run() {
		task.setStatus(Task.Status.Started);
		try {
			task.run();
		} finally {
			task.setStatus(Task.Status.Completed);
			listener.taskCompleted(task);
		}
	}
}
