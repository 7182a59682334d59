/*
 * Emulates scales without a device: the PLU and message overrides only trace-log their arguments,
 * while doJob writes the links to be loaded into an XML file. doJob first runs the inherited job,
 * then builds a Links tree from the inherited linksForLoading list. The tree is built in getXml,
 * which calls getLinkXml and getPluXml for each link; getPluXml calls getXmlProduct, and both use
 * getXmlGregorianDate for dates. The tree is marshalled to bytes and written to plu-to-scale.xml
 * in scales_emulator under the nginx html folder. Each run replaces the whole file, and failures
 * are logged rather than thrown.
 */
package ru.vallera.scales.tech.core.scales;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.scales.tech.core.communication.CommunicationException;
import ru.vallera.scales.tech.core.communication.emu.VirtualPort;
import ru.vallera.scales.tech.core.scales.virtual.xml.LinkToPluType;
import ru.vallera.scales.tech.core.scales.virtual.xml.Links;
import ru.vallera.scales.tech.core.scales.virtual.xml.PluType;
import ru.vallera.scales.tech.core.scales.virtual.xml.ProductType;
import ru.vallera.setretailx.scales.LinkPLUtoScales;
import ru.vallera.setretailx.scales.Message;
import ru.vallera.setretailx.scales.PLU;
import ru.vallera.setretailx.scales.ScalesProductEntity;

public class VirtualScales extends Scales {
   
    private static final long serialVersionUID = 1L;
    private static final String FILE_DIR_NAME = "scales_emulator";
    private static final String FILE_NAME = "plu-to-scale.xml";

    /**
     * If jboss.home.dir is unset, getProperty returns null and the path becomes "null/nginx/html",
     * which is resolved relative to the working directory.
     */
    String nginxFilePath = System.getProperty("jboss.home.dir") + File.separator + "nginx" + File.separator + "html";
    private static final Logger log = LoggerFactory.getLogger(VirtualPort.class);
    
    public VirtualScales() {
        super(new VirtualPort());
    }
    
    /**
     * mkdirs also creates missing parent folders. If that fails, the folder is still returned; the
     * later FileOutputStream then throws IOException, which doJob logs.
     */
    private File getParentFolder() {
        File folder = new File(nginxFilePath + File.separator + FILE_DIR_NAME);
        if (!folder.exists() && !folder.mkdirs()) {
            log.error("Cannot create folder " + folder.getPath());
        }
        return folder;
    }

    @Override
    protected void doJob() {
        // The inherited job runs before anything is written, so the XML reflects linksForLoading
        // as it stands afterwards.
        super.doJob();
        log.trace("entering VirtualScales.doJob()");
        File parentFolder = getParentFolder();
        if (parentFolder != null) {
            String xml = null;
            Links links = getXml(linksForLoading);
            // A null result means marshalling failed; returning here leaves any earlier file
            // untouched instead of truncating it.
            byte [] xmlBytes = objToBytes(links);
            if (xmlBytes == null) {
                return;
            }
            OutputStream os = null;
            try {
                File fileToWriteDataTo = new File(parentFolder.getPath() + File.separator + FILE_NAME);
                log.trace("about to write instructions into: {}", fileToWriteDataTo.getCanonicalPath());
                // FileOutputStream truncates an existing file, so each run replaces the previous
                // contents.
                os = new FileOutputStream(fileToWriteDataTo);
                os.write(xmlBytes);
            } catch (IOException e) {
                log.error("VirtualScales.doJob(). failure while writing instructions into a file", e);
            } catch (Throwable t) {
                log.error("VirtualScales.doJob(). failure while writing instructions into a file", t);
            } finally {
                // The finally block closes the stream on both success and failure; a close error
                // is logged and not rethrown.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        log.error("VirtualScales.doJob(). failure while closing the output stream", e);
                    }
                }
            }
        }
    }
    
    /**
     * Marshals the Links tree into indented XML in memory and returns the bytes. A new JAXB
     * context is built on every call, and null is returned on JAXBException.
     */
    private byte[] objToBytes(Links links) {
        byte[] result = null;
        ByteArrayOutputStream os = null;
        try {
            log.trace("EasyCom.getAsXmlFileContent(XmlPluData): preparing JAXB context and marshaller...");
            // A package-name context needs that package to declare its types through an
            // ObjectFactory or jaxb.index. Every type reachable from Links must be registered
            // there.
            JAXBContext context = JAXBContext.newInstance(Links.class.getPackage().getName());
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            
            log.trace("EasyCom.getAsXmlFileContent(XmlPluData): JAXB context and marshaller are ready - about to marshal...");
            os = new ByteArrayOutputStream();
            marshaller.marshal(links, os);
            result = os.toByteArray();
            log.trace("EasyCom.getAsXmlFileContent(XmlPluData): marshalling was complete successfully!");
        } catch (JAXBException e) {
            log.error("An exception was caught while marshalling data! NULL will be returned!", e);
        }
        return result;
    }
    
    /**
     * Each link becomes one LinkToPluType with its PluType nested inside, appended in list order.
     * A null or empty list yields an empty Links root, which is still written.
     */
    private Links getXml(List<LinkPLUtoScales> links){
        Links result = new Links();
        if (CollectionUtils.isNotEmpty(links)){
            for (LinkPLUtoScales link: links) {
                LinkToPluType linkXml = getLinkXml(link);
                // getPlu() must be non-null, because getPluXml reads plu.number directly.
                PluType pluXml = getPluXml(link.getPlu());
                linkXml.setPlu(pluXml);
                result.getLinkToPlu().add(linkXml);
            }
        }
        return result;
    }
    
    /**
     * Copies the PLU fields one to one. expiredType must be non-null because toString is called on
     * it. All four dates share one try block: if a conversion throws, the remaining dates stay
     * unset, but the lines and product after the block are still copied.
     */
    private PluType getPluXml(PLU plu){
        PluType pluType = new PluType();
        pluType.setNumber(plu.number);
        pluType.setBarcode(plu.fullBarCode);
        pluType.setDepartment(plu.department);
        pluType.setMessageText(plu.messageText);
        pluType.setPrice(plu.price);
        pluType.setExPrice(plu.exPrice);
        pluType.setAlternativeText1(plu.alternativeText1);
        pluType.setAlternativeText2(plu.alternativeText2);
        pluType.setAlternativeText3(plu.alternativeText3);
        pluType.setCertificationType(plu.certificationType);
        pluType.setExpired(plu.expired);
        pluType.setExpiredType(plu.expiredType.toString());
        try{
            pluType.setPriceBeginDate(getXmlGregorianDate(plu.priceBeginDate));
            pluType.setPriceEndDate(getXmlGregorianDate(plu.priceEndDate));
            pluType.setExPriceBeginDate(getXmlGregorianDate(plu.exPriceBeginDate));
            pluType.setExPriceEndDate(getXmlGregorianDate(plu.exPriceEndDate));
        } catch (DatatypeConfigurationException e) {
            e.printStackTrace();
        }

        pluType.setFirstLine(plu.firstLine);
        pluType.setSecondLine(plu.secondLine);
        pluType.setProduct(getXmlProduct(plu.getProduct()));
        return pluType;
    }
    
    /**
     * The product must be non-null, since every value is read through its getters.
     */
    private ProductType getXmlProduct(ScalesProductEntity product){
        ProductType productType = new ProductType();
        productType.setProductCode(product.getProductCode());
        productType.setDescriptionOnScaleScreen(product.getDescriptionOnScaleScreen());
        productType.setNameOnScaleScreen(product.getNameOnScaleScreen());
        productType.setAlternativeText1(product.getAlternativeText1());
        productType.setAlternativeText2(product.getAlternativeText2());
        productType.setAlternativeText3(product.getAlternativeText3());
        productType.setCertificationType(product.getCertificationType());
        return productType;
    }
    
    /**
     * Like the other device operations below, this one has no effect beyond a trace log. The
     * actual output is produced only by doJob.
     */
    @Override
    public void loadPLU(PLU plu) throws CommunicationException, ScalesException {
        log.trace("VirtualScales.loadPLU:\n{}", plu);
    }

    @Override
    public void clearPLU(int pluNumber) throws CommunicationException, ScalesException {
        log.trace("VirtualScales.clearPLU; pluNumber = {}", pluNumber);        
    }

    @Override
    public void clearAllPLU() throws CommunicationException, ScalesException {
        log.trace("VirtualScales.clearAllPLU");
    }

    @Override
    public void loadMessage(Message message) throws CommunicationException, ScalesException {
        log.trace("VirtualScales.loadMessage:\n{}", message);
    }

    @Override
    public void clearMessage(int messageId) throws CommunicationException, ScalesException {
        log.trace("VirtualScales.clearMessage; messageId = {}", messageId);
    }
    
    /**
     * actionType and status must be non-null because toString is called on them. The PLU part is
     * attached afterwards by getXml.
     */
    public LinkToPluType getLinkXml(LinkPLUtoScales link){
        LinkToPluType linkXml = new LinkToPluType();
        linkXml.setActionType(link.getActionType().toString());
        linkXml.setStatus(link.getStatus().toString());
        try {
            linkXml.setTimeSending(getXmlGregorianDate(link.getTimeSending()));
        } catch (DatatypeConfigurationException e) {
            e.printStackTrace();
        }
        return linkXml;
    }
    
    /**
     * A null date returns null, so the XML field is left unset. Otherwise the calendar takes the
     * JVM default time zone, so the written value carries that zone's offset. A new
     * DatatypeFactory is created on each call.
     */
    private XMLGregorianCalendar getXmlGregorianDate(Date date) throws DatatypeConfigurationException{
        if (date == null) {
            return null;
        }
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
    }

}
