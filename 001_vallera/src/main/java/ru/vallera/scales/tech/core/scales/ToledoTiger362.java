package ru.vallera.scales.tech.core.scales;

import ru.vallera.scales.tech.core.communication.TCPPort;

/**
 * Весы Toledo Tiger 362: как {@link ToledoTiger}, ни одна операция не поддерживается.
 */
public class ToledoTiger362 extends ToledoTiger {

	private static final long serialVersionUID = 1L;

	/**
	 * Nothing is overridden, so every operation throws as in ToledoTiger.
	 */
	public ToledoTiger362(TCPPort port) {
		super(port);
	}
}
