/*
 * Turns an exported scales product value object into a new persistent product entity with status
 * NEW. The public method copies the scalar fields, then hands off to helpers that build one child
 * entity per source item for barcodes, groups, PLU-to-scales bindings and departments, and that
 * copy the three alternative texts. Each child gets a back-reference to the new product and is
 * appended to the entity's own collection, so those collection getters must return non-null,
 * modifiable collections.
 */
package ru.vallera.setretailx.scales.utils;

import ru.vallera.scales.products.exporter.vo.ExpiredType;
import ru.vallera.scales.products.exporter.vo.PLUNumberBindingWithScalesVO;
import ru.vallera.scales.products.exporter.vo.ScalesBarcodeVO;
import ru.vallera.scales.products.exporter.vo.ScalesDepartProductVO;
import ru.vallera.scales.products.exporter.vo.ScalesGroupVO;
import ru.vallera.scales.products.exporter.vo.ScalesProductVO;
import ru.vallera.setretailx.scales.PLUNumberBindingWithScales;
import ru.vallera.setretailx.scales.ScalesBarcodeEntity;
import ru.vallera.setretailx.scales.ScalesDepartProductEntity;
import ru.vallera.setretailx.scales.ScalesGroupEntity;
import ru.vallera.setretailx.scales.ScalesProductEntity;

public class ValueObjectToEntityTransformer {

    /**
     * Builds a fresh entity on every call and only reads from the value object. A null argument
     * fails at the first getter with a NullPointerException.
     */
    public static ScalesProductEntity createEntityFromVO(ScalesProductVO productVO) {
        ScalesProductEntity product = new ScalesProductEntity();
        product.setStatus(ScalesProductEntity.Status.NEW);
        product.setPluNumber(productVO.getPluNumber());
        product.setPluMessageText(productVO.getPluMessageText());
        product.setProductCode(productVO.getProductCode());
        product.setDescriptionOnScaleScreen(productVO.getDescriptionOnScaleScreen());
        product.setNameOnScaleScreen(productVO.getNameOnScaleScreen());
        product.setExpired(productVO.getExpired());
        // A missing expiry unit falls back to HOURS, so a value object with expired 24 and no type
        // becomes 24 hours on the entity.
        product.setExpiredType(productVO.getExpiredType() == null ? ExpiredType.HOURS : productVO.getExpiredType());
        product.setManualWeight(productVO.isManualWeight());
        product.setCertificationType(productVO.getCertificationType());
        // Each helper writes to different fields or collections, so the order of these calls does
        // not change the result.
        copyBarcodes(productVO, product);
        copyGroups(productVO, product);
        copyPluToScales(productVO, product);
        copyDepartments(productVO, product);
        copyMessages(productVO, product);
        return product;
    }

    /**
     * Null alternative texts are stored as empty strings, so these three entity fields never end
     * up null, while non-null values are copied unchanged.
     */
    private static void copyMessages(ScalesProductVO srcProduct, ScalesProductEntity destProduct) {
        destProduct.setAlternativeText1(srcProduct.getAlternativeText1() == null ? "" : srcProduct.getAlternativeText1());
        destProduct.setAlternativeText2(srcProduct.getAlternativeText2() == null ? "" : srcProduct.getAlternativeText2());
        destProduct.setAlternativeText3(srcProduct.getAlternativeText3() == null ? "" : srcProduct.getAlternativeText3());
    }

    private static void copyDepartments(ScalesProductVO srcProduct, ScalesProductEntity destProduct) {
        // A null or empty department list leaves the entity's collection as it was. There is no
        // duplicate check, so repeated source items become repeated child entities.
        if (srcProduct.getDepartment() != null && !srcProduct.getDepartment().isEmpty()) {
            for (ScalesDepartProductVO src : srcProduct.getDepartment()) {
                ScalesDepartProductEntity dest = new ScalesDepartProductEntity();
                // Setting the back-reference before adding keeps both sides of the
                // product–department link consistent.
                dest.setProduct(destProduct);
                dest.setPrice(src.getPrice());
                dest.setPriceBeginDate(src.getPriceBeginDate());
                dest.setPriceEndDate(src.getPriceEndDate());
                dest.setExPrice(src.getExPrice());
                dest.setExPriceBeginDate(src.getExPriceBeginDate());
                dest.setExPriceEndDate(src.getExPriceEndDate());
                dest.setNumber(src.getNumber());
                dest.setName(src.getName());
                destProduct.getDepartment().add(dest);
            }
        }
    }

    private static void copyPluToScales(ScalesProductVO srcProduct, ScalesProductEntity destProduct) {
        // Each binding keeps the barcode, PLU number and scales number together, so one product
        // can carry different PLU numbers on different scales.
        if (srcProduct.getPluNumToScales() != null && !srcProduct.getPluNumToScales().isEmpty()) {
            for (PLUNumberBindingWithScalesVO src : srcProduct.getPluNumToScales()) {
                PLUNumberBindingWithScales dest = new PLUNumberBindingWithScales();
                dest.setProduct(destProduct);
                dest.setBarCode(src.getBarCode());
                dest.setPluNumber(src.getPluNumber());
                dest.setScalesNumber(src.getScalesNumber());
                destProduct.getPluNumToScales().add(dest);
            }
        }
    }

    private static void copyGroups(ScalesProductVO srcProduct, ScalesProductEntity destProduct) {
        // Same null/empty guard as departments. Only the name and code are carried over to each
        // group.
        if (srcProduct.getGroups() != null && !srcProduct.getGroups().isEmpty()) {
            for (ScalesGroupVO src : srcProduct.getGroups()) {
                ScalesGroupEntity dest = new ScalesGroupEntity();
                dest.setProduct(destProduct);
                dest.setName(src.getName());
                dest.setKod(src.getKod());
                destProduct.getGroups().add(dest);
            }
        }
    }

    private static void copyBarcodes(ScalesProductVO srcProduct, ScalesProductEntity destProduct) {
        // The do-not-send flag is copied as it is, so barcodes marked this way are still added to
        // the entity and not filtered out here.
        if (srcProduct.getBarcodes() != null && !srcProduct.getBarcodes().isEmpty()) {
            for (ScalesBarcodeVO src : srcProduct.getBarcodes()) {
                ScalesBarcodeEntity dest = new ScalesBarcodeEntity();
                dest.setProduct(destProduct);
                dest.setBarcode(src.getBarcode());
                dest.setDoNotSendToScales(src.isDoNotSendToScales());
                dest.setPrice(src.getPrice());
                dest.setPriceBeginDate(src.getPriceBeginDate());
                dest.setPriceEndDate(src.getPriceEndDate());
                destProduct.getBarcodes().add(dest);
            }
        }
    }

}
