/*
 * Persists a product as sent to scales: PLU number, product code, binding status and time,
 * on-screen name and description, expiry, and child collections of barcodes, groups, PLU bindings,
 * department prices and numbered messages. Every child list is mapped by the child's product field
 * and cascades all operations, so saving or deleting a product carries its children with it.
 * Screen-text setters cut input to column lengths read once by the static initializer. Alternative
 * texts 1 to 3 are stored as message entities numbered 1 to 3 in the messages set rather than as
 * columns.
 */
package ru.vallera.setretailx.scales;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.commons.collections.CollectionUtils;

import ru.vallera.pos.PKGenerated;
import ru.vallera.scales.products.exporter.vo.ExpiredType;

@Entity
@Table(name = "scales_productentity")
public class ScalesProductEntity extends PKGenerated {

    private static final Integer ALTERNATIVE_TEXT_1_NUMBER = 1;

    private static final Integer ALTERNATIVE_TEXT_2_NUMBER = 2;

    private static final Integer ALTERNATIVE_TEXT_3_NUMBER = 3;

    private static final long serialVersionUID = -6828118245742591041L;

    private static int MAX_PLU_MESSAGE_TEXT_LENGTH;

    private static int MAX_DESCRIPTION_ON_SCALES_SCREEN_LENGTH;

    private static int MAX_NAME_ON_SCALES_SCREEN_LENGTH;

    // Text length limits are taken from the column mapping of the fields
    static {
        Class<ScalesProductEntity> clazz = ScalesProductEntity.class;
        for (Field field : clazz.getDeclaredFields()) {
            Column annotation;
            if (field != null && (annotation = field.getAnnotation(Column.class)) != null) {
                // nameOnScaleScreen and descriptionOnScaleScreen declare no length, so
                // annotation.length() gives the JPA default 255. pluMessageText declares 1024.
                if ("nameOnScaleScreen".equals(field.getName())) {
                    MAX_NAME_ON_SCALES_SCREEN_LENGTH = annotation.length();
                } else if ("descriptionOnScaleScreen".equals(field.getName())) {
                    MAX_DESCRIPTION_ON_SCALES_SCREEN_LENGTH = annotation.length();
                } else if ("pluMessageText".equals(field.getName())) {
                    MAX_PLU_MESSAGE_TEXT_LENGTH = annotation.length();
                }
            }
        }
    }

    public enum Status {

        NEW, INPROCESS, BINDED
    }

    /**
     * Stored by ordinal, so NEW=0, INPROCESS=1, BINDED=2. Reordering or inserting constants
     * changes the meaning of rows already saved.
     */
    @Column(name = "status")
    @Enumerated(EnumType.ORDINAL)
    private Status status;

    @Column(name = "isbindedwithscales")
    private boolean isBindedWithScales;

    @Column(name = "lastbindingtime")
    private Date lastBindingTime;

    @Column(name = "plunumber", nullable = false)
    private int pluNumber;

    @Column(name = "plumessagetext", length = 1024)
    private String pluMessageText;

    @Column(name = "productcode")
    private String productCode;

    /**
     * Only barcodes is created up front; the other lists start null and are created on first call
     * to their getter.
     */
    @OneToMany(mappedBy = "product", cascade = CascadeType.ALL)
    private List<ScalesBarcodeEntity> barcodes = new ArrayList<>();

    @OneToMany(mappedBy = "product", cascade = CascadeType.ALL)
    private List<ScalesGroupEntity> groups;
    
    @OneToMany(mappedBy = "product", cascade = CascadeType.ALL)
    private List<PLUNumberBindingWithScales> pluNumToScales;
    
    @OneToMany(mappedBy = "product", cascade = CascadeType.ALL)
    private List<ScalesDepartProductEntity> department;

    @Column(name = "descriptiononscalescreen")
    private String descriptionOnScaleScreen;

    @Column(name = "nameonscalescreen")
    private String nameOnScaleScreen;

    @Column(name = "expired")
    private int expired;

    @Column(name = "expired_type")
    @Enumerated(EnumType.STRING)
    private ExpiredType expiredType;

    @Column(name = "manualweight")
    private boolean manualWeight = false;

    /**
     * With orphanRemoval, a message removed from this set has its row deleted on flush, so
     * clearMessages and the replace in addMessage delete old rows.
     */
    @OneToMany(mappedBy = "product", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<ScalesProductMessageEntity> messages;

    @Column(name = "certification_type")
    private Integer certificationType;

    @OneToMany(mappedBy = "product", cascade = CascadeType.ALL)
    private List<PLU> plues;

    public void setCertificationType(Integer certificationType){
        this.certificationType = certificationType;
    }

    public Integer getCertificationType(){
        return certificationType;
    }

    @Override
    public String toString() {
        // Prints "(NULL)" for a missing binding time; it does not touch the child collections.
        return String.format("scales-product [marking: %s, plu-number: %s, status: %s, binded-with-scales: %s, last-binding-time: %s]",
                getProductCode(),
                getPluNumber(),
                getStatus(),
                isBindedWithScales(),
                getLastBindingTime() == null ? "(NULL)" : 
                    String.format("%1$tF %1$tT.%1$tL", getLastBindingTime()));
    }


    public List<PLU> getPlues() {
        // Assigns the new list to the field, so elements added through the returned list are kept
        // and cascaded.
        if (plues == null) {
            plues = new ArrayList<>();
        }
        return plues;
    }

    public List<PLUNumberBindingWithScales> getPluNumToScales() {
        if (pluNumToScales == null) {
            pluNumToScales = new ArrayList<>();
        }
        return pluNumToScales;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Date getLastBindingTime() {
        return lastBindingTime;
    }

    public void setLastBindingTime(Date lastBindingTime) {
        this.lastBindingTime = lastBindingTime;
    }

    public boolean isBindedWithScales() {
        return isBindedWithScales;
    }

    public void setBindedWithScales(boolean loadedToScales) {
        this.isBindedWithScales = loadedToScales;
    }

    public int getPluNumber() {
        return pluNumber;
    }

    public void setPluNumber(int pluNumber) {
        this.pluNumber = pluNumber;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public List<ScalesBarcodeEntity> getBarcodes() {
        if (barcodes == null) {
            barcodes = new ArrayList<>();
        }
        return barcodes;
    }

    public List<ScalesGroupEntity> getGroups() {
        if (groups == null) {
            groups = new ArrayList<>();
        }
        return groups;
    }

    public List<ScalesDepartProductEntity> getDepartment() {
        if (department == null) {
            department = new ArrayList<>();
        }
        return department;
    }

    public String getDescriptionOnScaleScreen() {
        return descriptionOnScaleScreen;
    }

    public void setDescriptionOnScaleScreen(String descriptionOnScaleScreen) {
        // For example, a 300-character description with the 255 limit keeps only its first 255
        // characters; null and shorter text are stored as given.
        if (descriptionOnScaleScreen != null
                && descriptionOnScaleScreen.length() > MAX_DESCRIPTION_ON_SCALES_SCREEN_LENGTH) {
            this.descriptionOnScaleScreen = descriptionOnScaleScreen
                    .substring(0, MAX_DESCRIPTION_ON_SCALES_SCREEN_LENGTH);
        } else {
            this.descriptionOnScaleScreen = descriptionOnScaleScreen;
        }
    }

    public String getNameOnScaleScreen() {
        return nameOnScaleScreen;
    }

    public void setNameOnScaleScreen(String nameOnScaleScreen) {
        if (nameOnScaleScreen != null
                && nameOnScaleScreen.length() > MAX_NAME_ON_SCALES_SCREEN_LENGTH) {
            this.nameOnScaleScreen = nameOnScaleScreen
                    .substring(0, MAX_NAME_ON_SCALES_SCREEN_LENGTH);
        } else {
            this.nameOnScaleScreen = nameOnScaleScreen;
        }
    }

    public int getExpired() {
        return expired;
    }

    public void setExpired(int expired) {
        this.expired = expired;
    }

    public boolean isManualWeight() {
        return manualWeight;
    }

    public void setManualWeight(boolean manualWeight) {
        this.manualWeight = manualWeight;
    }

    public String getPluMessageText() {
        return pluMessageText;
    }

    public void setPluMessageText(String pluMessageText) {
        // A 1100-character text is cut to its first 1024 characters, matching the column length.
        if (pluMessageText != null
                && pluMessageText.length() > MAX_PLU_MESSAGE_TEXT_LENGTH) {
            this.pluMessageText = pluMessageText.substring(0, MAX_PLU_MESSAGE_TEXT_LENGTH);
        } else {
            this.pluMessageText = pluMessageText;
        }
    }

    public ExpiredType getExpiredType() {
        return expiredType;
    }

    public void setExpiredType(ExpiredType expiredType) {
        this.expiredType = expiredType;
    }

    /**
     * Each call replaces any earlier message with the same number, so setting a text twice keeps
     * only the last one.
     */
    public void setAlternativeText1(String text) {
        addMessage(ALTERNATIVE_TEXT_1_NUMBER, text);
    }

    public void setAlternativeText2(String text) {
        addMessage(ALTERNATIVE_TEXT_2_NUMBER, text);
    }

    public void setAlternativeText3(String text) {
        addMessage(ALTERNATIVE_TEXT_3_NUMBER, text);
    }

    public void clearMessages() {
        // Guards against the null set that exists before any message was added.
        if (CollectionUtils.isNotEmpty(messages)) {
            messages.clear();
        }
    }

    /**
     * Message equality uses only the number, so a text for a slot already in the set replaces the
     * earlier message.
     */
    private void addMessage(Integer number, String text) {
        if (messages == null) {
            messages = new HashSet<>();
        }
        ScalesProductMessageEntity message = new ScalesProductMessageEntity(text, number);
        // The message column is not optional, so the back-reference must be set before the product
        // is saved.
        message.setProduct(this);
        // HashSet.add leaves an equal element in place, so without this remove the old text would
        // stay and the new one would be dropped.
        messages.remove(message);
        messages.add(message);
    }

    public String getAlternativeText1() {
        return getMessage(ALTERNATIVE_TEXT_1_NUMBER);
    }

    private String getMessage(Integer number) {
        // The set is created only by addMessage; before that there is no text.
        if (messages == null) {
            return null;
        }
        // Linear search over at most the numbered slots; returns null when no message carries the
        // number.
        for (ScalesProductMessageEntity message : messages) {
            if (message.getNumber() == number) {
                return message == null ? null : message.getElement();
            }
        }
        return null;
    }

    public String getAlternativeText2() {
        return getMessage(ALTERNATIVE_TEXT_2_NUMBER);
    }

    public String getAlternativeText3() {
        return getMessage(ALTERNATIVE_TEXT_3_NUMBER);
    }

}
