/*
 * Base for scales drivers that have no exchange protocol. Every PLU and message operation throws
 * ScalesException at once and never touches the port, so the caller sees each attempt as a
 * failure.
 */
package ru.vallera.scales.tech.core.scales;

import ru.vallera.scales.tech.core.communication.Port;
import ru.vallera.setretailx.scales.Message;
import ru.vallera.setretailx.scales.PLU;

/**
 * Весы без известного протокола обмена: ни одна операция не поддерживается.
 */
public abstract class UnsupportedScales extends Scales {

	private static final long serialVersionUID = 1L;

	/**
	 * The port is only passed on to Scales; nothing here opens it.
	 */
	protected UnsupportedScales(Port port) {
		super(port);
	}

	@Override
	public void loadPLU(PLU plu) throws ScalesException {
		throw new ScalesException("This scales does't support this function");
	}

	@Override
	public void clearPLU(int pluNum) throws ScalesException {
		throw new ScalesException("This scales does't support this function");
	}

	@Override
	public void clearAllPLU() throws ScalesException {
		throw new ScalesException("This scales does't support this function");
	}

	@Override
	public void loadMessage(Message msg) throws ScalesException {
		throw new ScalesException("This scales does't support this function");
	}

	@Override
	public void clearMessage(int numMsg) throws ScalesException {
		throw new ScalesException("This scales does't support this function");
	}
}
