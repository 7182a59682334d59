/*
 * Base driver for a weighing scale. initScalesLoader turns scale records into concrete drivers,
 * each bound to a port. Each driver then pushes its assigned PLU links to the device: processLinks
 * opens the port, runs doJob over linksForLoading and closes the port. The subclass supplies the
 * device-specific loadPLU, clearPLU and message methods. The result of each link is written back
 * onto the link, and progress is kept in totalLoadedLinks, which other threads read through
 * isSendingFinished and getTotalLoadedLinks.
 */
package ru.vallera.scales.tech.core.scales;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.scales.tech.configuration.Configuration;
import ru.vallera.scales.tech.core.communication.COMPort;
import ru.vallera.scales.tech.core.communication.CommunicationException;
import ru.vallera.scales.tech.core.communication.FilePort;
import ru.vallera.scales.tech.core.communication.Port;
import ru.vallera.scales.tech.core.communication.TCPPort;
import ru.vallera.scales.tech.core.communication.UDPPort;
import ru.vallera.scales.tech.core.scales.shtrihprint.ShtrihPrint;
import ru.vallera.scales.tech.sending.ScalesMap;
import ru.vallera.setregister.HaspDataManagerLocal;
import ru.vallera.setretailx.scales.LinkPLUtoScales;
import ru.vallera.setretailx.scales.Message;
import ru.vallera.setretailx.scales.PLU;
import ru.vallera.setretailx.scales.ScalesVO;

/**
 * Abstract class for operation with scales device.
 * Provides to send messages and PLU to scales device
 */
public abstract class Scales implements Serializable {

	private static final long serialVersionUID = 1L;

	protected static final Logger log = LoggerFactory.getLogger(Scales.class);

	/**
	 * Work queue for processLinks. setLinksForLoading stores the caller's list itself, and clear()
	 * empties and then drops it.
	 */
	protected List<LinkPLUtoScales> linksForLoading; //  Links to load
	/**
	 * Count of links already settled, whether they succeeded or failed; isSendingFinished compares
	 * it with the list size. It is volatile so that a thread polling progress sees updates made by
	 * the loading thread.
	 */
	protected volatile int totalLoadedLinks; 
	/**
	 * Link that doJob is handling; after the loop it still points at the last link.
	 */
	protected LinkPLUtoScales currentLink; // Link which process now

	protected String scalesCode;
	/**
	 * Label used in log lines, built at the start of processLinks.
	 */
	protected String threadName; 
	protected Port port;
	protected int number;
	protected long id;
	protected String model;
	protected ScalesType scalesType;
	protected String scalesName;
	/**
	 * Set to 3000 by initScalesLoader for every scale it builds.
	 */
	protected int pluCount;
	
	/**
	 * Set to 1 by initScalesLoader; it takes part in equals and hashCode.
	 */
	private int multiply;

	/**
	 * Empty strings mean the last attempt succeeded. open and the load helpers set these fields on
	 * failure, and doJob copies them onto a failed link.
	 */
	protected String lastTryErrorCode = "";
	protected String lastTryErrorType = "";

	
	/**
	 * Needs linksForLoading to be set: after clear() the list is null and this throws
	 * NullPointerException. It turns true once doJob ends, because doJob forces the counter to the
	 * list size, or once processLinks has failed every link on a port open error.
	 */
	public synchronized boolean isSendingFinished() {
		return totalLoadedLinks == linksForLoading.size();
	}

	public Scales(Port port) {
		this.port = port;
	}

	/**
	 * Left-pads with zeros to at least size characters, e.g. zeroedInt(42, 5) gives "00042".
	 * Longer values are not cut, so zeroedInt(123456, 3) gives "123456".
	 */
	protected String zeroedInt(long i, int size) {
		return StringUtils.leftPad(String.valueOf(i), size, "0");
	}

	public String getScalesCode() {
		return scalesCode;
	}

	/**
	 * initializes list of scales to be used for loading plu and messages 
	 * @param scalesCollection - List of scales from DB to load 
	 * @param haspDataManager - decides which scales are enabled
	 * @return map of available scales
	 */
	@SuppressWarnings("unused")
	public static ScalesMap initScalesLoader(Collection<ScalesVO> scalesCollection, HaspDataManagerLocal haspDataManager) {
		// Scales that fail parsing, filtering or driver lookup are logged and left out of both the
		// enabled and the disabled sets; the scales after them are still handled.
		ScalesMap result  = new ScalesMap();

		for (ScalesVO scale : scalesCollection) {
			try {

				// Both number and id come from the record's number; the record id appears only in
				// log messages.
				int number = scale.getNumber().intValue();
				long baseId = scale.getNumber().intValue();
				String model = scale.getModel();
				// The HASP check comes first, so a scale refused here goes to the disabled set
				// without being parsed or filtered.
				if (haspDataManager.enableScale(number))
				{
					Scales scales = null;

					// An unknown or null model yields DEFAULT. DEFAULT is logged here, then finds
					// no driver in the switch, so the scale is skipped.
					ScalesType scalesType = ScalesType.getByName( scale.getModel() ); 

					if( scalesType.equals(ScalesType.DEFAULT)) {
						log.info("Couldn't find correct Model Type for {}", model);
					}

					String scalesName = scale.getModel();
					int pluCount = 3000;
					int multiply = 1;

					// Port used when the address has no usable port part, and for types that take
					// no port.
					int ipPort = 0x401; // = 1025
					String ipAddress = scale.getAddressing();
					if (scalesType.isPortRequired()){
						try{
							ipPort = Integer.parseInt(scale.getAddressing().substring(scale.getAddressing().lastIndexOf(":") + 1));
							ipAddress = scale.getAddressing().substring(0, scale.getAddressing().lastIndexOf(":"));
						}
						catch (Exception e) {
							log.error("Error while parsing scales address! Address must contain Ip and port (for TCP)."
									+ " Scales id: {}; model: {}; address: '{}'",	new Object[] {scale.getId(), scalesType.getName(), scale.getAddressing()});
							ipAddress = scale.getAddressing(); 
						}
					}

					// Filter
					if (!Configuration.scalesFilterPassed(number)){
						// Filtered scales land in neither the enabled nor the disabled set, unlike
						// HASP-disabled ones.
						log.warn("The number {} is not passed by ScalesFilter. Scale.ID={}", number, scale.getId());
						continue;
					}
					
					// BIZERBA_BS, BIZERBA_SC, BIZERBA_KH800, BIZERBA_CEH800 and BIZERBA share the
					// BizerbaBS driver. File-based types get a FilePort on the raw address, DIBAL
					// and SHTRIH_PRINT a UDP port with their own timeouts, MASSA_K a COMPort, and
					// VIRTUAL no port at all.
					switch (scalesType) {
					case MASSA_K:
						scales = new MassaKSwitch(new COMPort(ipAddress, ipPort));
						break;
					case BIZERBA_BS:
						scales = new BizerbaBS(new TCPPort(ipAddress, ipPort));
						break;
					case BIZERBA_BC_II: {
						scales = new BizerbaBCII(new TCPPort(ipAddress, ipPort));
					}
					break;
					case BIZERBA_SC:
						scales = new BizerbaBS(new TCPPort(ipAddress, ipPort));
						break;
					case BIZERBA_SC_II:{
						scales = new BizerbaSCII(new TCPPort(ipAddress, ipPort));
					}
					break;
					case BIZERBA_KH800:
						scales = new BizerbaBS(new TCPPort(ipAddress, ipPort));
						break;
					case BIZERBA_CEH800:
						scales = new BizerbaBS(new TCPPort(ipAddress, ipPort));
						break;
					case BIZERBA:
						scales = new BizerbaBS(new TCPPort(ipAddress, ipPort));
						break;
					case TOLEDO_362:{
						scales = new ToledoTiger362(new TCPPort(ipAddress, ipPort));
					}
					break;
					case TOLEDO:{
						scales = new ToledoTiger(new TCPPort(ipAddress, ipPort));
					}
					break;
					case DIGI_FILE: {
						scales = new DIGI(new FilePort(ipAddress));
					}
					break;
					case DIGI_TCP:	{
						scales = new DIGI_TCP(new TCPPort(ipAddress, ipPort));
					}
					break;
					case DIGI_TCP_SM700: {
						scales = new DIGI_TCP_SM700(new TCPPort(ipAddress, ipPort));
					}
					break;
					case CAS_16: {
						scales = new CAS1_6(new TCPPort(ipAddress, ipPort));
					}
					break;
					case CAS_CL5000J: {
						scales = new CAS_CL5000J(new TCPPort(ipAddress, ipPort));
					}
					break;
					case BIZERBA_GXNET: {
						scales = new BizerbaGXNET(new FilePort(ipAddress));
					}
					break;
					case DIBAL: {
						scales = new Dibal(new UDPPort(ipAddress, ipPort, Configuration.DIBAL_TimeOut));
					}
					break;
					case VIRTUAL: {
						scales = new VirtualScales();
					}
					break;
					case METLER_TOLEDO: {
						scales = new MetlerToledoScales(new FilePort(ipAddress));
					}
					break;						
					case EASYCOM: {
						scales = new EasyCom(new FilePort(ipAddress));
					}
					break;
					case SHTRIH_PRINT: {
						scales = new ShtrihPrint(new UDPPort(ipAddress, ipPort, Configuration.SHTRIH_PRINT_TimeOut));
					}
					break;						
					default:
						break;
					}

					// Reached by DEFAULT and by any constant without a case above.
					if (scales == null) {
						log.error("Couldn't find driver for scales Id={}. Check and correct 'model' for this scales! Model is = {}",
								scale.getId(), scalesType);
						continue;
					}

					// Fields are assigned here rather than through constructors, so a driver built
					// elsewhere keeps null model and scalesType; toString needs scalesType.
					scales.number = number;
					scales.id = baseId;
					scales.model = model;
					scales.scalesType = scalesType;
					scales.scalesName = scalesName;
					scales.pluCount = pluCount;
					scales.multiply = multiply;
					scales.scalesCode = scale.getCode();

					result.addEnabled(scales);
				} 
				else {
					log.warn("HASP: Scales {} #{} is not enabled", model, number);
					// Disabled scales are recorded by model, number and code only; no driver or
					// port is created for them.
					result.addDisabled(model, number, scale.getCode());
				}
			} catch (Exception e) { // TODO: define exact types
				// Any other failure on this record, such as a null number, is logged, and the loop
				// moves on to the next record.
				log.error(e.getMessage(), e);
			}
		}


		return result;
	}

	/**
	 * Gets list of links to load
	 * @return list of links
	 */
	public synchronized List<LinkPLUtoScales> getLinksForLoading() { 
		return linksForLoading;
	}

	/**
	 * Stores the given list itself, so a later clear() empties the caller's list too.
	 */
	public void setLinksForLoading(List<LinkPLUtoScales> linksForLoading) {
		this.linksForLoading = linksForLoading;
	}

	/**
	 * Loads PLU, that binds to specified link.
	 * Throws an exception when error occurs while loading.
	 * @param link - task to be loaded
	 * @throws ScalesException 
	 * @throws CommunicationException 
	 */
	private void doLoadPLU(LinkPLUtoScales link) // TODO: same for message !?
			throws ScalesException, CommunicationException {
		PLU plu = link.getPlu();
		// On success both error fields are reset. On failure only the type is set, and
		// lastTryErrorCode keeps whatever value it held; doJob then copies it onto the link.
		try {
			loadPLU(plu); // TODO: handle setting last error
			lastTryErrorCode = "";
			lastTryErrorType = "";
		} 
		catch (ScalesException se){
			lastTryErrorType = "ScalesError";
			throw se;
		} 
		catch (CommunicationException ce) {
			lastTryErrorType = "CommError";
			throw ce; 
		}
	}

	protected void doClearPLU(LinkPLUtoScales link) 
			throws ScalesException, CommunicationException {  //TODO: same for message !?
		// Calls clearPLU with the PLU number and leaves the error fields as they are.
		PLU plu = link.getPlu();
		clearPLU(plu.number);
	}

	private void doLoadMessage(LinkPLUtoScales link) 
			throws ScalesException, CommunicationException {
		PLU plu = link.getPlu();
		// The message is built from the message id and text carried on the PLU.
		Message message = new Message(plu.messageId, plu.messageText);
		try{
			loadMessage(message);

			lastTryErrorCode = "";
			lastTryErrorType = "";
		}
		catch (ScalesException se){
			lastTryErrorType = "ScalesError";
			// Unlike doLoadPLU, failures here are wrapped in a new exception that keeps the
			// original as its cause.
			throw new  ScalesException("Exception while load message.", se);
		} 
		catch (CommunicationException ce) {
			lastTryErrorType = "CommError";
			throw new  CommunicationException("Exception while load message.", ce); 
		}
	}

	private void doClearMessage(LinkPLUtoScales link)
			throws ScalesException, CommunicationException {
		PLU plu = link.getPlu();
		// Clears by the message id held on the PLU.
		clearMessage(plu.messageId);
	}

	
	public void processLinks(){
		// Built before open so that both the failure path and the normal path log with it. It
		// includes toString, which reads scalesType.
		threadName = "Scales thread (class:" + this + " model:"+model + ", address:"+getPort()+")"; 
		try{ open();
		log.debug("Port opened {}", threadName);
		}
		catch (CommunicationException e) {
			log.error("Communication exception in {}", threadName);
			if (log.isTraceEnabled())
				log.trace("Communication exception in " + threadName, e);

			// The port couldn't open, so every link is failed with PORT-ERROR and counted, and
			// isSendingFinished still becomes true. The method returns without close because
			// nothing was opened.
			for (LinkPLUtoScales link : linksForLoading)
			{
				link.incrementErrorCount();
				link.setExceptionType(LinkPLUtoScales.ErrorType.COMMUNICATION);
				link.setStatus(LinkPLUtoScales.Status.LOAD_ERROR);
				link.setTimeSending(new Date());   	    	
				link.setLastErrorCode("PORT-ERROR");
				link.setLastErrorType("PORT-ERROR (OPEN)");
				totalLoadedLinks++;
			}
			return;
		}

		// close runs in finally even if doJob throws an unchecked exception. A close failure is
		// only logged, so link results already written stay as they are.
		try{
			doJob();
		}
		finally {
			try {
				close(); 
			} catch (CommunicationException e) {
				log.error("Communication exception on closing port in {}", threadName);
				if (log.isTraceEnabled())
					log.trace("Communication exception on closing port in " + threadName, e);
			}
		}
	}

	protected void doJob() { // TODO: rename it!!!

		// These hold the result of the last attempted link. They are reset only when a new link is
		// actually attempted, which is what makes a communication failure carry over to later
		// links.
		LinkPLUtoScales.ErrorType errorType = null;
		Exception lastException = null;

		for (LinkPLUtoScales link : linksForLoading) {
			currentLink = link;

			if (log.isDebugEnabled())
				log.debug("Start loading PLU on " + threadName + ". LINK_ID=" + currentLink.getId()+ " PLU_Id =" + currentLink.getPlu().getId());

			// A skipped link is not counted here; the assignment after the loop makes up for it.
			if (currentLink.getActionType() == null){ 
				// links without an action type are skipped
				continue;
			}


			// After a communication failure the remaining links are not sent; each is failed with
			// the same errorType, lastException and lastTry fields. E.g. with links A, B, C, a
			// CommunicationException on B fails B and C without contacting the scale for C. A
			// ScalesException on B fails only B, and C is still tried.
			if (LinkPLUtoScales.ErrorType.COMMUNICATION.equals(errorType)) {
				log.info("COMMUNICATION exception was already detected while loading links! So, this link will be considered to fail while loading as well... automatically!");
			} else 
			{
				
				errorType = null;
				lastException = null;
				try {
					// Action types other than LoadPLU and ClearPLU fall to default and are still
					// marked LOADED, with no call to the device.
					switch (currentLink.getActionType()) {
					case LoadPLU:
						doLoadPLU(currentLink);
						break;
					case ClearPLU:
						doClearPLU(currentLink);
						break;
					default: break;
					}
					currentLink.setStatus(LinkPLUtoScales.Status.LOADED);
					currentLink.setExceptionType(LinkPLUtoScales.ErrorType.SUCCESS);
					currentLink.setTimeSending(new Date());
					currentLink.setLastErrorCode("");
					currentLink.setLastErrorType("");
				} catch (CommunicationException ce) {
					errorType = LinkPLUtoScales.ErrorType.COMMUNICATION;
					lastException = ce;
				} catch (ScalesException se) {
					errorType = LinkPLUtoScales.ErrorType.OTHER;
					lastException = se;
				}
			}

			// The error code and type come from the instance fields, not from the exception, so
			// they show what open or the load helpers last set.
			if (errorType != null) {
				currentLink.incrementErrorCount();
				currentLink.setExceptionType(errorType);
				currentLink.setStatus(LinkPLUtoScales.Status.LOAD_ERROR);
				currentLink.setTimeSending(new Date());
				currentLink.setLastErrorType(lastTryErrorType);
				currentLink.setLastErrorCode(lastTryErrorCode);
				
				String s = String.format("Error occurs while loading PLU to scales.\n\tScales[name=\"%s\"; number=%s];" +
						"\n\tLink[id=%s];\n\tPLU[id=%s].\n\tNumber of unsuccessful attempts = %s" +
						"\n\tLast error code = \"%s\"\n\tLast error type = %s", 
						scalesName, number, currentLink.getId(), 
						currentLink.getPlu().getId(), currentLink.getErrorCount(), lastTryErrorCode, lastTryErrorType
						);
				log.error(s, lastException);
				
				}
				// Counts every link that reaches this point, whether it succeeded or failed.
				totalLoadedLinks++; 

		}
		// Forces the counter to the list size so that skipped links don't keep isSendingFinished
		// false.
		totalLoadedLinks = linksForLoading.size();
	}

	/**
	 * Probes the device by opening and closing the port; a failure in either step gives false. A
	 * failed open also sets the lastTry error fields.
	 */
	public boolean isOnline() {
		boolean result = true;
		try {
			open();
			close();
		} catch (CommunicationException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Any CommunicationException on open is recorded as CommError/ConnectTimeout, whatever its
	 * cause, and then rethrown.
	 */
	public void open() throws CommunicationException {
		try{
			port.open();
		}
		catch (CommunicationException ce) {
			lastTryErrorType = "CommError";
			lastTryErrorCode = "ConnectTimeout";
			throw ce;
		}
	}

	public void close() throws CommunicationException {
		port.close();
	}

	public Port getPort() {
		return port;
	}

	public int getNumber() {
		return number;
	}

	public long getId() {
		return id;
	}

	public String getModel() {
		return model;
	}

	public ScalesType getType(){
		return scalesType;
	}

	public String getName(){
		return scalesName;
	}

	public String getLastTryErrorCode() {
		return lastTryErrorCode;
	}

	public String getLastTryErrorType() {
		return lastTryErrorType;
	}

	public synchronized int getTotalLoadedLinks() {
		return totalLoadedLinks;
	}

	public int getMultiply() {
		return multiply;
	}

	/**
	 * doJob calls loadPLU and clearPLU through doLoadPLU and doClearPLU. A CommunicationException
	 * from either fails the rest of the batch; a ScalesException fails only the current link.
	 */
	public abstract void loadPLU(PLU msg) throws CommunicationException,
	ScalesException; // load PLU from PLU to Scales

	public abstract void clearPLU(int pluNum) throws CommunicationException,
	ScalesException;

	public abstract void clearAllPLU() throws CommunicationException,
	ScalesException;

	public abstract void loadMessage(Message msg) throws CommunicationException,
	ScalesException; // load message from Message to Scales
	
	public abstract void clearMessage(int numMsg) throws CommunicationException,
	ScalesException;

	@Override
	public String toString() {
		
		
		// Needs scalesType to be set, as initScalesLoader does; otherwise getName() is called on
		// null and throws.
		return "Scales[id=" + id + ";number=" + number + ";model="+model +";scalesType="+scalesType.getName()+";scalesName="+scalesName+";pluCount="+pluCount+";port="+port+"]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Accumulates in a long and truncates to int at the end. It uses only fields that equals
		// also compares, so equal scales hash alike; port and id are left out.
		long result = 1;
		result = prime * result + ((model == null) ? 0 : model.hashCode());
		result = prime * result + multiply;
		result = prime * result + number;
		result = prime * result + pluCount;
		result = prime * result
				+ ((scalesName == null) ? 0 : scalesName.hashCode());
		result = prime * result
				+ ((scalesType == null) ? 0 : scalesType.hashCode());
		
		return (int) result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The check is instanceof, not class equality, so drivers of different subclasses can be
		// equal when all compared fields match.
		if (!(obj instanceof Scales))
			return false;
		Scales other = (Scales) obj;
		if (model == null) {
			if (other.model != null)
				return false;
		} else if (!model.equals(other.model))
			return false;
		if (multiply != other.multiply)
			return false;
		if (number != other.number)
			return false;
		if (pluCount != other.pluCount)
			return false;
		if (scalesName == null) {
			if (other.scalesName != null)
				return false;
		} else if (!scalesName.equals(other.scalesName))
			return false;
		if (scalesType == null) {
			if (other.scalesType != null)
				return false;
		} else if (!scalesType.equals(other.scalesType))
			return false;
		
		
		
		// Ports are compared by kind: TCP and UDP by address and port number, FilePort by address.
		// Other port kinds, such as COMPort or a null port, add no check here. A TCP port with a
		// null address never equals another object.
		if (port instanceof TCPPort){
			if (!(other.getPort() instanceof TCPPort)) return false;
			if (port.getAddress()==null) return false;
			if (!port.getAddress().equals(other.getPort().getAddress())) return false;
			if (((TCPPort)port).getPort() != ((TCPPort) other.getPort()).getPort()) return false;
		}
		if (port instanceof UDPPort){
			if (!(other.getPort() instanceof UDPPort)) return false;
			if (!port.getAddress().equals(other.getPort().getAddress())) return false;
			if (((UDPPort)port).getPort() != ((UDPPort) other.getPort()).getPort()) return false;
		}
		if (port instanceof FilePort){
			if (!(other.getPort() instanceof FilePort)) return false;
			if (!port.getAddress().equals(other.getPort().getAddress())) return false;
		}
		
		
		return true;
	}

	/**
	 * Empties the list in place before dropping it, so a caller holding the same list sees it
	 * empty. The error fields become null, not empty. linksForLoading must be set again before
	 * processLinks or isSendingFinished is called.
	 */
	public void clear() {
        if (linksForLoading != null) {
            linksForLoading.clear();
            linksForLoading = null;
        }
        currentLink = null;
        lastTryErrorCode = null;
        lastTryErrorType = null;
        totalLoadedLinks = 0;
    }

}
