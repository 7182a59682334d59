package ru.vallera.scales.tech.core.scales;

import ru.vallera.scales.tech.core.communication.TCPPort;

/**
 * Весы без известного протокола обмена: ни одна операция не поддерживается.
 */
public class ToledoTiger extends UnsupportedScales {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a TCP port is accepted, yet every operation throws ScalesException.
	 */
	public ToledoTiger(TCPPort port) {
		super(port);
	}
}
