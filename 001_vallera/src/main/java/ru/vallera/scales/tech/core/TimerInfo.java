/*
 * Holds the interval of a service timer together with optional serializable data. Both are fixed
 * at construction, and the one-argument constructor leaves the data null.
 */
package ru.vallera.scales.tech.core;

import java.io.Serializable;

/**
 * Информация интервального таймера сервиса: интервал и необязательные данные.
 */
public class TimerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long interval;
	private final Serializable info;

	public TimerInfo(Long interval) {
		this(interval, null);
	}

	public TimerInfo(Long interval, Serializable info) {
		this.interval = interval;
		this.info = info;
	}

	public Long getInterval() {
		return interval;
	}

	public Serializable getInfo() {
		return info;
	}
}
