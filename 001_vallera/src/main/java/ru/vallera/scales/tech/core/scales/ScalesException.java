/*
 * Checked error for faults reported by the scale itself; doJob records it as OTHER and moves on to
 * the next link, unlike CommunicationException.
 */
package ru.vallera.scales.tech.core.scales;

public class ScalesException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public ScalesException(String msg) {
		super(msg);
	}
	
	public ScalesException(String msg, Throwable ex) {
		super(msg, ex);
	}

}
