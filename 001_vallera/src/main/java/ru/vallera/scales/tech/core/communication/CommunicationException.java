package ru.vallera.scales.tech.core.communication;

/**
 * Ошибка связи с весами: порт не открылся, весы не ответили или ответ не прочитан.
 */
public class CommunicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommunicationException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, such as the socket's IOException, so it reaches the log.
	 */
	public CommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
