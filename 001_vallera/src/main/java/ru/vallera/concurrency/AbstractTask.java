package ru.vallera.concurrency;

/**
 * Базовая задача: хранит свой статус, вначале {@link Task.Status#Inactive}.
 */
public abstract class AbstractTask implements Task {

	private static final long serialVersionUID = 1L;

	/**
	 * A new task starts Inactive. TaskWrapper moves it to Started and then to Completed.
	 */
	private Status status = Status.Inactive;

	@Override
	public void setStatus(Status status) {
		this.status = status;
	}

	@Override
	public Status getStatus() {
		return status;
	}
}
