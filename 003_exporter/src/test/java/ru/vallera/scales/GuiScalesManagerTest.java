/*
 * Checks the registry queries of the GUI scales bean on five scales rows spread over two
 * templates. One row is deleted, one is in state NEW and one is in state TEMPLATE_CHANGED. The
 * test also checks that setting states back to NOTHING empties both the new list and the
 * changed-template list.
 */
package ru.vallera.scales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.vallera.scales.Fixtures.scales;
import static ru.vallera.scales.Fixtures.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.vallera.scales.tech.GuiScalesManagerLocal;
import ru.vallera.setretailx.scales.ScalesVO;

/**
 * GuiScalesManager through the scales registry, on scales rows made here.
 */
public class GuiScalesManagerTest {

    /**
     * Keeps the order the bean returns, so each list assertion also checks order.
     */
    private static List<String> codes(List<ScalesVO> scales) {
        List<String> result = new ArrayList<>();
        for (ScalesVO s : scales) {
            result.add(s.getCode());
        }
        return result;
    }

    @Test
    public void registryListsScalesByStateTemplateAndDeletion() {
        TestContainer.clean();
        long t1 = template("T1", true, null);
        long t2 = template("T2", true, null);
        scales(1, "A", "DIGI_TCP", "127.0.0.1:1", t1, false, "NOTHING");
        scales(2, "B", "DIGI_TCP", "127.0.0.1:2", t2, false, "NOTHING");
        // C is the only deleted row, so it is missing from getScales and from the template query,
        // and getScalesVO returns null for it.
        scales(3, "C", "DIGI_TCP", "127.0.0.1:3", t1, true, "NOTHING");
        scales(4, "D", "DIGI_TCP", "127.0.0.1:4", t1, false, "NEW");
        scales(5, "E", "DIGI_TCP", "127.0.0.1:5", t2, false, "TEMPLATE_CHANGED");
        GuiScalesManagerLocal gui = TestContainer.bean("vallera/SET/Tech/GuiScalesManager");

        assertEquals(Arrays.asList("A", "B", "D", "E"), codes(gui.getScales()));
        assertEquals(Arrays.asList("C"), codes(gui.getDeletedScales()));
        // Template t1 has A, C and D; C is deleted, which leaves A and D.
        assertEquals(Arrays.asList("A", "D"), codes(gui.getScalesByTemplateId(t1)));
        ScalesVO a = gui.getScalesVO("A");
        assertEquals(Long.valueOf(1), a.getNumber());
        assertEquals("127.0.0.1:1", a.getAddressing());
        assertTrue(a.getScalesTemplate().isServeAllProductsList());
        assertNull(gui.getScalesVO("C"));
        assertEquals(Arrays.asList("D"), codes(gui.getNewScales()));
        assertEquals(Arrays.asList("E"), codes(gui.getScalesWithChangedTemplate()));

        // D and E are expected to be in state NOTHING after this call, which is why both state
        // lists then come back empty.
        gui.updateScalesStateToNothing(Arrays.asList("D", "E"));
        assertTrue(gui.getNewScales().isEmpty());
        assertTrue(gui.getScalesWithChangedTemplate().isEmpty());
    }
}
