/*
 * Checks the PLU number generator for markdown products against the 60000–60001 range that
 * TestContainer appends to the scales properties. It also checks the flags of the shared
 * serialization context. markdown builds an unsaved product with one barcode that has a price and
 * begin and end dates.
 */
package ru.vallera.scales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.vallera.scales.ExportTest.process;
import static ru.vallera.scales.ExportTest.weightProduct;
import static ru.vallera.scales.Fixtures.scales;
import static ru.vallera.scales.Fixtures.template;
import static ru.vallera.scales.TestContainer.sql;

import java.util.Date;

import org.junit.Test;

import flex.messaging.io.SerializationContext;
import ru.vallera.scales.tech.CommonUtils;
import ru.vallera.scales.tech.sending.PluNumberGeneratorLocal;
import ru.vallera.setretailx.scales.PluGenerationMethod;
import ru.vallera.setretailx.scales.ScalesBarcodeEntity;
import ru.vallera.setretailx.scales.ScalesProductEntity;

/**
 * PluNumberGenerator and the serialization context.
 */
public class SmallBeansTest {

    /**
     * With a null price the generator returns the barcode's PLU 1234 instead of a number from the
     * range.
     */
    private static ScalesProductEntity markdown(String barcode, Long price) {
        ScalesProductEntity product = new ScalesProductEntity();
        product.setProductCode("12345");
        ScalesBarcodeEntity code = new ScalesBarcodeEntity();
        code.setBarcode(barcode);
        code.setPrice(price);
        code.setPriceBeginDate(new Date());
        code.setPriceEndDate(new Date());
        product.getBarcodes().add(code);
        return product;
    }

    @Test
    public void markdownGetsTheLowestFreeNumberOfTheRangeAndZeroWhenItIsFull() {
        TestContainer.clean();
        scales(1, "S1", "VirtualScales", "", template("T", true, null), false, "NOTHING");
        process(weightProduct("2201234"));
        // Every PLU row is marked pluonload before the generator runs.
        sql("UPDATE scales_plues SET pluonload = true");
        PluNumberGeneratorLocal generator = TestContainer.bean("vallera/PluNumberGenerator");

        assertEquals(1234, generator.generatePluNumber(markdown("2201234", null), PluGenerationMethod.BARCODE, "2201234", 0));
        // With a price, the number comes from the markdown range, starting at its minimum 60000.
        assertEquals(60000, generator.generatePluNumber(markdown("2201234", 100L), PluGenerationMethod.BARCODE, "2201234", 0));
        // Moves the existing PLU to 60000, which leaves 60001 as the lowest free number.
        sql("UPDATE scales_plues SET number = 60000");
        assertEquals(60001, generator.generatePluNumber(markdown("2260000", 100L), PluGenerationMethod.BARCODE, "2260000", 0));
        // The PLU of barcode 2260001 is expected to take 60001, so both numbers of the range are
        // in use and the generator returns 0.
        process(weightProduct("2260001"));
        sql("UPDATE scales_plues SET pluonload = true");
        assertEquals(0, generator.generatePluNumber(markdown("2260000", 100L), PluGenerationMethod.BARCODE, "2260000", 0));
    }

    @Test
    public void serializationContextHasItsFlagsSet() {
        SerializationContext context = CommonUtils.getSerializationContext();
        // All four flags are checked in one assertion, so a failure does not show which flag is
        // wrong.
        assertTrue(context.enableSmallMessages && !context.instantiateTypes && context.ignorePropertyErrors
                && context.createASObjectForMissingType);
    }
}
