/*
 * Talks SCII to Bizerba scales over TCP by overriding the inherited command and reply handling:
 * commands go out as UTF-8, and a reply is awaited for up to 10 seconds and reduced to the digits
 * after QUIT when present. Errors are logged with lastCommand and stored in the inherited error
 * fields before being raised as CommunicationException.
 */
package ru.vallera.scales.tech.core.scales;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.vallera.scales.tech.configuration.Configuration;
import ru.vallera.scales.tech.core.communication.CommunicationException;
import ru.vallera.scales.tech.core.communication.TCPPort;

/** Весы Bizerba с протоколом SCII. */

public class BizerbaSCII extends BizerbaBS {

	/** Generated serial. */
	private static final long serialVersionUID = 1L;


	/** Constructor. */
	public BizerbaSCII(TCPPort port) {
		super(port);
	}
	
	/** Отправка команды в кодировке UTF-8 */
    protected void sendCommand(String command) throws CommunicationException {
    	try {
			// The command is sent whole and flushed before any reply is awaited.
			byte[] buffer = command.getBytes("utf-8");
			
			if (Configuration.showInputOutput) {
				log.info("> " + getClass().getSimpleName() + " " + getPort().getAddress() + " : " + command );
			}
			
			getPort().getOutputStream().write(buffer);
			getPort().getOutputStream().flush();

			if (Configuration.showInputOutput) {
				log.info("! " + getClass().getSimpleName() + " " + getPort().getAddress() + " : DATA SENT" );
			}
			
			// Recorded only after a successful flush; receiveReply quotes it in its error logs.
			lastCommand = command;
			
		} catch (IOException ex) {
			lastTryErrorCode = "IOError";
			lastTryErrorType = "Net";
			throw new CommunicationException("Send command exception " + threadName + ex);
		}
	}
	
	
	
	/** Прием ответа; при наличии QUIT<код> возвращается код */
    protected String receiveReply(String replyEnd) throws CommunicationException {
		String reply = "";
		Pattern p = Pattern.compile("QUIT(\\d+)");
		// One read of at most 500 bytes forms the whole reply.
		byte [] buffer = new byte [500];

		try {
			long startTime = System.currentTimeMillis();
			// Polls every 10 ms; once more than 10000 ms have passed, a ScalesException is thrown
			// and caught below.
			while(bis.available() == 0){
				Thread.sleep(10);
				long nowTime = System.currentTimeMillis();	
				if ((nowTime - startTime) > 10000){ //больше 10 секунд - тайм-аут
					throw new ScalesException("Scales reply timeout");
				}
			}
			bis.read(buffer);
			reply = new String(buffer, "utf-8");
			if (Configuration.showInputOutput) {
				log.info("< " + getClass().getSimpleName() + " " + getPort().getAddress() + " : " + reply );
			}
			Matcher m = p.matcher(reply);
			// Example: a reply containing "QUIT0" returns "0"; without a QUIT match the full
			// decoded text is returned.
			if(m.find()){
				reply = m.group(1);
				if (Configuration.showInputOutput) {
					log.info("= Reply is " + reply);
				}
			}
			return reply;
		} catch (Exception ex) {
			if (Configuration.showInputOutput) {
				log.error("< " + getClass().getSimpleName() + " " + getPort().getAddress() + " : " + reply );
			}
			// A timeout keeps its message as lastTryErrorCode; any other failure records "Bad
			// reply " plus the text read so far.
			if (ex instanceof ScalesException){
				log.error(getClass().getSimpleName() + " exception. {}. Command is {}", ex.getMessage(), lastCommand);
				if (log.isTraceEnabled()) {
					log.trace("Error occurs while receive reply from scales.", ex);
				}
	    		lastTryErrorCode = ex.getMessage();
				throw new CommunicationException(ex.getMessage());
			}else{
				log.error(getClass().getSimpleName() + " exception. Reply is " + reply + ". Command is " + lastCommand);
				if (log.isTraceEnabled()) {
					log.trace("Error occurs while receive reply from scales...", ex);
				}
	    		lastTryErrorCode = "Bad reply " + reply;
	    		throw new CommunicationException(ex.toString());
			}
		}
	}

	@Override
	protected int getPriceDecimalParameter(){
		// Price decimals come from the SCII-specific configuration value.
		return Configuration.BIZERBASCII_PriceDecimal;
	}

}
