package ru.vallera.scales.tech.core.scales;

import ru.vallera.scales.tech.core.communication.CommunicationException;
import ru.vallera.scales.tech.core.communication.TCPPort;
import ru.vallera.setretailx.scales.Message;
import ru.vallera.setretailx.scales.PLU;

/**
 * Весы без известного протокола обмена: ни одна операция не поддерживается.
 */
public class ToledoTiger extends Scales {

	private static final long serialVersionUID = 1L;

	public ToledoTiger(TCPPort port) {
		super(port);
	}

	@Override
	public void loadPLU(PLU plu) throws CommunicationException, ScalesException {
		throw new ScalesException("This scales does't support this function");
	}

	@Override
	public void clearPLU(int pluNum) throws CommunicationException, ScalesException {
		throw new ScalesException("This scales does't support this function");
	}

	@Override
	public void clearAllPLU() throws CommunicationException, ScalesException {
		throw new ScalesException("This scales does't support this function");
	}

	@Override
	public void loadMessage(Message msg) throws CommunicationException, ScalesException {
		throw new ScalesException("This scales does't support this function");
	}

	@Override
	public void clearMessage(int numMsg) throws CommunicationException, ScalesException {
		throw new ScalesException("This scales does't support this function");
	}
}
