/*
 * Writes pending PLU load and clear jobs as XML instruction files into a folder whose path is the
 * port address, instead of sending commands to a device. doJob checks the folder, sorts the
 * inherited linksForLoading into a delete list and an update list, and turns each list into an
 * XmlPluData tree via getXmlVersion, getPlu and getShelfLife. It then marshals each tree with JAXB
 * and writes it to a file named by formatting the current time. Each non-null link then gets a
 * status from updateLinkStatus, loaded or an error type depending on where that chain stopped.
 * open only verifies that the folder is a writable directory, while the per-item load/clear
 * methods and close do nothing.
 */
package ru.vallera.scales.tech.core.scales;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.scales.products.exporter.vo.ExpiredType;
import ru.vallera.scales.tech.configuration.Configuration;
import ru.vallera.scales.tech.core.communication.CommunicationException;
import ru.vallera.scales.tech.core.communication.Port;
import ru.vallera.scales.tech.core.scales.easycom.xml.XmlDeleteInstruction;
import ru.vallera.scales.tech.core.scales.easycom.xml.XmlEanCode;
import ru.vallera.scales.tech.core.scales.easycom.xml.XmlPlu;
import ru.vallera.scales.tech.core.scales.easycom.xml.XmlPluData;
import ru.vallera.scales.tech.core.scales.easycom.xml.XmlPluTypeEnum;
import ru.vallera.scales.tech.core.scales.easycom.xml.XmlShelfLife;
import ru.vallera.scales.tech.core.scales.easycom.xml.XmlTimeUnitEnum;
import ru.vallera.scales.tech.core.scales.easycom.xml.XmlUpdateInstruction;
import ru.vallera.setretailx.scales.LinkPLUtoScales;
import ru.vallera.setretailx.scales.LinkPLUtoScales.ErrorType;
import ru.vallera.setretailx.scales.LinkPLUtoScales.Status;
import ru.vallera.setretailx.scales.Message;
import ru.vallera.setretailx.scales.PLU;

public class EasyCom extends Scales {
	@SuppressWarnings("unused")
    private static final long serialVersionUID = 1L;

    protected static final Logger log;

	static {
		log = LoggerFactory.getLogger(EasyCom.class);
	}

	/**
	 * Turns a date into an output file name using the pattern from Configuration; shared by every
	 * instance, since it is static.
	 */
	private static SimpleDateFormat outputFileNameFormat = new SimpleDateFormat(Configuration.EASYCOM_OUTPUT_FILE_NAME_PATTERN);
		
	public EasyCom(Port port) {
		super(port);
	}

	/**
	 * Returns null when the port or its address is missing, when the path is not a directory or
	 * not writable, or when that check throws; doJob treats null as a failure for the whole batch.
	 */
	private File getParentFolder(){
		File parentFolder = null;
		String path = null;
		if(getPort()!=null && (path = getPort().getAddress())!=null){
			parentFolder = new File(path);
			boolean canWrite = false;
			try{
				canWrite = parentFolder.isDirectory()&&parentFolder.canWrite();
			}catch(Throwable t){
				log.error("It seems that it is not allowed to write into the directory (or it is not a directory): {}", path);
				parentFolder = null;
			}
			if(!canWrite){
				parentFolder = null;
			}
		}else{
			log.error("the folder to write instructions to is NOT specified!");
		}
		return parentFolder;
	}

	/**
	 * Returns null when the expiry type is null or is neither DAYS nor HOURS, so no shelf life
	 * element is set.
	 */
	private XmlShelfLife getShelfLife(PLU plu){
		XmlShelfLife result = null;
		if(plu.expiredType!=null){
			if(ExpiredType.DAYS.equals(plu.expiredType)){
				result = new XmlShelfLife();
				result.setTimeUnitType(XmlTimeUnitEnum.DAYS);
				result.setValue(plu.expired);
			}else if(ExpiredType.HOURS.equals(plu.expiredType)){
				result = new XmlShelfLife();
				if(plu.expired<16){
					result.setTimeUnitType(XmlTimeUnitEnum.MINUTES);
					result.setValue(60*plu.expired);
				}else if( plu.expired%24<6){
					result.setTimeUnitType(XmlTimeUnitEnum.DAYS);
					result.setValue(plu.expired/24);
				}else{
					result.setTimeUnitType(XmlTimeUnitEnum.HALFDAYS);
					result.setValue(plu.expired/12);
				}
			}
		}
		return result;
	}

	/**
	 * For deletion only the number is needed, so numberOnly skips every other field; a null PLU
	 * yields null, which getXmlVersion skips.
	 */
	private XmlPlu getPlu(PLU plu, boolean numberOnly){
		XmlPlu result = null;
		if(plu!=null){
			result = new XmlPlu();
			result.setNumber(plu.number);
			if(!numberOnly){
				result.setText(plu.firstLine);
				XmlEanCode eancode = new XmlEanCode();
				eancode.setBarcodePrefix(""+plu.barCodePrefix);
				eancode.setValue(null); // не понятно как используется
				result.setEancode(eancode);
				result.setPrice(plu.price);
				result.setShelflife(getShelfLife(plu));
				// Product group and department are fixed values for every PLU, and tare is always
				// zero.
				result.setProductgroup("1");
				result.setDepartment(1);
				result.setComposition(plu.messageText);
				result.setTare(0);
				result.setFixedweight(null);
				result.setNumber(plu.number);
				// A manual-weight PLU is exported as fixed weight, any other as weighed.
				if(plu.manualWeight){
					result.setType(XmlPluTypeEnum.FIXED_WEIGHT);
				}else{
					result.setType(XmlPluTypeEnum.WEIGHED);
				}
			}
		}
		return result;
	}

	/**
	 * The root is created lazily on the first non-null XmlPlu, so an empty collection or one whose
	 * links yield nothing returns null; doJob relies on that null to skip writing a file. A root
	 * holds either a delete or an update instruction, never both.
	 */
	private XmlPluData getXmlVersion(Collection<LinkPLUtoScales> links, boolean forDelete){
		XmlPluData result = null;
		if(links!=null && links.size()!=0){
			for(LinkPLUtoScales link : links){
				XmlPlu xp = getPlu(link == null?null:link.getPlu(), forDelete);
				if(xp!=null){
					if(result==null){
						result = new XmlPluData();
						if(forDelete){
							result.setDelete(new XmlDeleteInstruction());
						}else{
							result.setUpdate(new XmlUpdateInstruction());
						}
					}
					if(forDelete){
						result.getDelete().getPlues().add(xp);
					}else{
						result.getUpdate().getPlues().add(xp);
					}
				}
			}
		}
		return result;
	}

	private byte[] getAsXmlFileContent(XmlPluData pluData){
		byte[] result = null;
		log.trace("entering EasyCom.getAsXmlFileContent(XmlPluData)...");
		// At least one of the three instructions must be present, otherwise nothing is marshalled
		// and null is returned.
		if(pluData!=null && (pluData.getDelete()!=null || pluData.getUpdate()!=null || pluData.getInsert()!=null)){
			ByteArrayOutputStream os = null;
			try{
				log.trace("EasyCom.getAsXmlFileContent(XmlPluData): preparing JAXB context and marshaller...");
				// The JAXB context is built from the package of XmlPluData on every call, so all
				// XML classes used must live in that package.
				JAXBContext context = JAXBContext.newInstance(XmlPluData.class.getPackage().getName());
		        Marshaller m = context.createMarshaller();
		        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		        
				log.trace("EasyCom.getAsXmlFileContent(XmlPluData): JAXB context and marshaller are ready - about to marshal...");
				os = new ByteArrayOutputStream();
		        m.marshal(pluData, os);
		        result = os.toByteArray();
				log.trace("EasyCom.getAsXmlFileContent(XmlPluData): marshalling was complete successfully!");
			} catch (JAXBException e) {
				// Returns null on marshalling failure; doJob maps that null to an OxmFailure
				// status for every link in the batch.
				log.error("An exception was caught while marshalling data! NULL will be returned!", e);
			}
		}else{
			log.warn(
					"an illegal argument was passed to the EasyCom.getAsXmlFileContent(XmlPluData) method: either NULL, or "
					+ "all fields of the root element are NULL. NULL will be returned!"
					);
		}
		log.trace("leaving EasyCom.getAsXmlFileContent(XmlPluData). The result size is: {} bytes", result==null?"(NULL)":result.length);
		return result;
	}

	private void updateLinkStatus(
			LinkPLUtoScales link, Status status,
			ErrorType errorType, Date eventDate, String lastErrorType, String lastErroorCode
			){
		// A null link is ignored, which matters because the invalid-link and parent-folder
		// branches of doJob pass links without checking them.
		if (link == null) {
			return;
		}
		// Only LOAD_ERROR raises the error count; a successful status leaves the count as it was.
		if (Status.LOAD_ERROR.equals(status)) {
            link.incrementErrorCount();
        }
        link.setStatus(status);
        link.setExceptionType(errorType);
        link.setTimeSending(eventDate);
        link.setLastErrorType(lastErrorType);
        link.setLastErrorCode(lastErroorCode);
	}

	/**
	 * Returns null when the folder does not exist or the date is null; callers then report
	 * OutputFileCreationFailure.
	 */
	private File getFileName(File parentFolder, Date date){
		File result = null;
		if(parentFolder!=null && date!=null && parentFolder.exists()){
			String child = outputFileNameFormat.format(date);
			result = new File(parentFolder, child);
		}
		return result;
	}
	
	@Override
    protected void doJob() {
		log.trace("entering EasyCom.doJob()");
        File parentFolder = getParentFolder();
        // One timestamp stamps every link status in this run and names the delete file; the update
        // file uses this time plus one millisecond.
        Date now = new Date();
        
        if(parentFolder!=null){
	        List<LinkPLUtoScales> forDelete = new LinkedList<LinkPLUtoScales>();
	        List<LinkPLUtoScales> forUpdate = new LinkedList<LinkPLUtoScales>();
	        // A link is usable only if it, its action type and its PLU are all non-null; the rest
	        // are marked as errors at once.
	        for(LinkPLUtoScales link : linksForLoading){
	        	if(     link!=null
	        			&& link.getActionType()!=null
	        			&& link.getPlu()!=null
	        	){
	        		switch(link.getActionType()){
	        			// ClearPLU links go to the delete file and LoadPLU links to the update
	        			// file.
	        			case ClearPLU:{
	        				forDelete.add(link);
	        				break;
	        			}
	        			case LoadPLU:{
	        				forUpdate.add(link);
	        				break;
	        			}
	        			// Any other action type is marked LOAD_ERROR with type OTHER and written
	        			// to no file.
	        			default:{
	        				log.warn("Not expected: the link to PLU [id : {}] of this type [{}] is not known how to handle", link.getId(), link.getActionType());
	        				updateLinkStatus(link, Status.LOAD_ERROR, ErrorType.OTHER, now, "", "");
	        			}
	        		}
	        	}else{
			    	log.error(
			    			"Not expected: an illegal link to PLU was found [id :{}] - either NULL, or its Type is NULL, or does not have a valid link to any PLU!",
			    			link==null? "(NULL)": link.getId()
			    			);
	        		// Invalid links are marked as communication errors; a null link is skipped
	        		// inside updateLinkStatus.
	        		updateLinkStatus(link, Status.LOAD_ERROR, ErrorType.COMMUNICATION, now, "", "");
	        	}
	        }
	        
        	log.trace(
        			"{} PLU links for delete and {} for update are about to be converted into EasyCom instructions....",
        			forDelete.size(), forUpdate.size()
        			);
	        // Delete instructions are built and written before update instructions, and each list
	        // becomes its own file.
	        XmlPluData dataForDelete = getXmlVersion(forDelete, true);
	        XmlPluData dataForUpdate = getXmlVersion(forUpdate, false);
	
	        if(dataForDelete != null){
	        	byte[] data = getAsXmlFileContent(dataForDelete);
	        	if(data != null){ // if data in not NULL it means no problem occurred
	        		File fileToWriteDataTo = getFileName(parentFolder, now);
	        		boolean success = false;
	        		// A null file means the folder vanished since getParentFolder checked it.
	        		if(fileToWriteDataTo != null){
	        			OutputStream os = null;
	        			try{
	        				// getCanonicalPath can throw IOException; the Throwable catch counts
	        				// that as a write failure too.
	        				log.trace("about to write instructions into: {}", fileToWriteDataTo.getCanonicalPath());
	        				os = new FileOutputStream(fileToWriteDataTo);
	        				os.write(data);
	        				success = true;
	        			}catch(Throwable t){
	        				log.error("EasyCom.doJob(). failure while writing instructions into a file", t);
	        			}finally{
	        				// Closing runs in finally; a close failure is only logged and does not
	        				// undo success.
	        				if(os!=null){
	        					try{
	        						os.close();
	        					}catch(IOException e){
	        						log.error("EasyCom.doJob(). failure while closing the output stream", e);
	        					}
	        				}
	        			}
	        			// One file carries the whole list, so every link in it gets the same
	        			// outcome.
	        			if(success){
	        				for(LinkPLUtoScales link : forDelete){
	        					updateLinkStatus(link, Status.LOADED, ErrorType.SUCCESS, now, "", "");
	        				}
	        			}else{
	        				for(LinkPLUtoScales link : forDelete){
	        					updateLinkStatus(
	        							link, Status.LOAD_ERROR, ErrorType.COMMUNICATION, now, "OutputFileWritingFailure",
	        							"failed to write instructions into the file"
	        							);
	        				}
	        			}
	        		}else{
    			    	log.error("EasyCom.doJob(). failed to create file to write instrucyions into!");
    		        	for(LinkPLUtoScales link : forDelete){
    		        		updateLinkStatus(
    		        				link, Status.LOAD_ERROR, ErrorType.OTHER, now, "OutputFileCreationFailure",
    		        				"failed to create file to write instrucyions into"
    		        				);
    		        	}
	        		}
	        	}else{
		        	// Reached when marshalling returned null; no file is written for these links.
		        	for(LinkPLUtoScales link : forDelete){
		        		updateLinkStatus(
		        				link, Status.LOAD_ERROR, ErrorType.OTHER, now,
		        				"OxmFailure",
		        				"Object-XML Mapping failed"
		        				);
		        	}
	        	}
	        }
	        // Same steps as the delete block, applied to the update list.
	        if(dataForUpdate != null){
	        	byte[] data = getAsXmlFileContent(dataForUpdate);
	        	if(data != null){ // if data in not NULL it means no problem occurred
	        		// named a millisecond after the delete file, so it does not overwrite it
	        		File fileToWriteDataTo = getFileName(parentFolder, new Date(now.getTime() + 1));
	        		boolean success = false;
	        		if(fileToWriteDataTo != null){
	        			OutputStream os = null;
	        			try{
	        				log.trace("about to write instructions into: {}", fileToWriteDataTo.getCanonicalPath());
	        				os = new FileOutputStream(fileToWriteDataTo);
	        				os.write(data);
	        				success = true;
	        			}catch(Throwable t){
	        				log.error("EasyCom.doJob(). failure while writing instructions into a file", t);
	        			}finally{
	        				if(os!=null){
	        					try{
	        						os.close();
	        					}catch(IOException e){
	        						log.error("EasyCom.doJob(). failure while closing the output stream", e);
	        					}
	        				}
	        			}
	        			if(success){
	        				for(LinkPLUtoScales link : forUpdate){
	        					updateLinkStatus(link, Status.LOADED, ErrorType.SUCCESS, now, "", "");
	        				}
	        			}else{
	        				for(LinkPLUtoScales link : forUpdate){
	        					updateLinkStatus(
	        							link, Status.LOAD_ERROR, ErrorType.COMMUNICATION, now, "OutputFileWritingFailure",
	        							"failed to write instructions into the file"
	        							);
	        				}
	        			}
	        		}else{
    			    	log.error("EasyCom.doJob(). failed to create file to write instrucyions into!");
    		        	for(LinkPLUtoScales link : forUpdate){
    		        		updateLinkStatus(
    		        				link, Status.LOAD_ERROR, ErrorType.OTHER, now, "OutputFileCreationFailure",
    		        				"failed to create file to write instrucyions into"
    		        				);
    		        	}
	        		}
	        	}else{
		        	for(LinkPLUtoScales link : forUpdate){
		        		updateLinkStatus(
		        				link, Status.LOAD_ERROR, ErrorType.OTHER, now,
		        				"OxmFailure",
		        				"Object-XML Mapping failed"
		        				);
		        	}
	        	}
	        }
        }else{
	    	// Without a usable folder nothing is sorted or written, and every link in
	    	// linksForLoading, even ones with unknown action types, gets
	    	// ParentFolderPermissionFailure.
	    	log.error("Either the parent folder does not exist, or we lack permissions to write into it.");
        	for(LinkPLUtoScales link : linksForLoading){
        		updateLinkStatus(
        				link, Status.LOAD_ERROR, ErrorType.OTHER, now, "ParentFolderPermissionFailure",
        				"Either the parent folder does not exist, or we lack permissions to write into it."
        				);
        	}
        }
		log.trace("leaving EasyCom.doJob()");
    }

	/**
	 * Single-item operations do nothing here; all loading happens in batches in doJob.
	 */
	@Override
	public void loadPLU(PLU plu) throws CommunicationException, ScalesException {
		
	}

	@Override
    public void clearPLU(int pluNumber) throws CommunicationException, ScalesException {

    }

	@Override
    public void clearAllPLU() throws CommunicationException, ScalesException {

    }

	@Override
    public void loadMessage(Message message) throws CommunicationException, ScalesException {

    }

	@Override
    public void clearMessage(int messageId) throws CommunicationException, ScalesException {

    }

	/**
	 * Throws CommunicationException when the port or address is null, when the path is not a
	 * writable directory, or when that check throws.
	 */
	@Override
    public void open() throws CommunicationException{
		String pathToUploadInstructions = null;
		if(getPort()!=null && (pathToUploadInstructions = getPort().getAddress())!=null){
			log.trace("EasyCom: path to upload instructions to is: {}", pathToUploadInstructions);
			boolean canWrite = false;
			File file = new File(pathToUploadInstructions);
		
			try{
				canWrite = file.isDirectory() && file.canWrite();
			}catch(Exception e){
				log.error(
						"Exception while trying to find out possibility to write instructions into destinated folder [{}]. "+
				        "Maybe, you just do not have permission to write there? "+
				        "Contatct your sysadmin",
						pathToUploadInstructions
						);
				throw new CommunicationException("Exception while trying to find out possibility to write instructions into destinated folder.", e);
			}
		
			if(!canWrite){
				throw new CommunicationException("It was found out that it is impossible to write instructions into the destined folder: "+pathToUploadInstructions);
			}
		}else{
			log.error("either the port, or the directory to upload instructions (for EasyCom scales) to is NULL!");
			// Only this branch records lastTryErrorType and lastTryErrorCode; the other failures
			// leave them unchanged.
			lastTryErrorType = "CommError";
			lastTryErrorCode = "UploadDirectoryIsNull";
			throw new CommunicationException("The directory to upload instructions to is NULL!");
		}
    }

	/**
	 * Nothing to release, since each output stream is opened and closed within doJob.
	 */
	@Override
    public void close() throws CommunicationException{
		
    }
}
