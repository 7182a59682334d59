/*
 * Static helpers insert catalogue, property, price, barcode, template and scales rows through
 * TestContainer.sql, and read the scales links back as sorted strings. The helpers whose SQL ends
 * in RETURNING id return the new key so a caller can nest rows: binding passes the id of one
 * property as the parent of the next. links and linkList put the whole link table into one string,
 * so a test can check every link with one assertion. Nothing here clears tables, so callers run
 * TestContainer.clean first.
 */
package ru.vallera.scales;

import static ru.vallera.scales.TestContainer.sql;

import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.List;

import javax.ejb.Timer;

/**
 * Rows of the catalogue and of the scales tables, made with SQL.
 */
public final class Fixtures {

    /**
     * Stored as plugin_class by product, while product_type in the same insert holds only the
     * simple class name.
     */
    public static final String WEIGHT = "ru.vallera.pos.catalog.billets.ProductWeightEntityBillet";
    /**
     * One day in milliseconds, 24 * 3600 * 1000 = 86 400 000, for offsets passed to at.
     */
    public static final long DAY = 24L * 3600 * 1000;

    private Fixtures() {
    }

    /**
     * A timestamp offset milliseconds away from now; a negative offset gives a past time, so
     * at(-DAY) is this moment yesterday.
     */
    public static Timestamp at(long offset) {
        return new Timestamp(System.currentTimeMillis() + offset);
    }

    /** A timer whose info is the given value, for timeout methods called directly. */
    public static Timer timer(Object info) {
        // The proxy answers getInfo with info and every other Timer method with null; a Timer
        // method with a primitive return type would fail when that null is unboxed.
        return (Timer) Proxy.newProxyInstance(Timer.class.getClassLoader(), new Class<?>[] {Timer.class},
                (proxy, method, args) -> "getInfo".equals(method.getName()) ? info : null);
    }

    /** Sending to scales on, a department, a group tree and the product types of conf/. */
    public static void catalogue() {
        // The single settings row; after clean it is the only one.
        sql("INSERT INTO products_tt_settings (sending_to_scales_enabled, sending_to_scales_delay) VALUES (true, 60)");
        // Department number 1 is the same number that price writes into every price row.
        sql("INSERT INTO catalog_department (number, name, status) VALUES (1, 'Dept 1', 99)");
        sql("INSERT INTO catalog_group (code, name) VALUES ('01', 'Meat')");
        // Child group 0102 under group 01; product puts its products in 0102.
        sql("INSERT INTO catalog_group (code, name, super_group_code) VALUES ('0102', 'Beef', '01')");
    }

    /** A weight product of group 0102 with a name on the scales screen and a shelf life. */
    public static void product(String marking, String pluNumber) {
        // erp_code is the marking with an E in front, so marking 12345 gives E12345.
        sql("INSERT INTO catalog_product (product_type, marking, name, erp_code, status, deleted, plugin_class, certification_type, group_code) "
                + "VALUES ('ProductWeightEntityBillet', ?, 'Beef', ?, 99, false, ?, 0, '0102')", marking, "E" + marking, WEIGHT);
        // Each of these properties hangs directly from the product by marking, with no parent.
        property(marking, null, "plu-number", pluNumber);
        property(marking, null, "name-on-scale-screen", "Beef chilled");
        property(marking, null, "good-for-days", "5");
        property(marking, null, "composition", "Beef 100%");
    }

    /**
     * Returns the new property id. With a null parent the row is tied to the product through
     * product_marking; with a parent, product_marking is left null and the row hangs only from
     * parent_id.
     */
    public static long property(String marking, Long parent, String key, String value) {
        return (Long) sql("INSERT INTO catalog_plugin_property (product_marking, parent_id, prop_key, prop_value) VALUES (?, ?, ?, ?) RETURNING id",
                parent == null ? marking : null, parent, key, value);
    }

    /** A direct binding of the barcode to PLU number plu on scales number scales. */
    public static void binding(String marking, String barcode, String scales, String plu) {
        // Builds a three-level tree: the barcode property at the root, scales-number under it and
        // plu-number-scales under that, each row holding the id of the one above.
        long b = property(marking, null, "bar-code-scales", barcode);
        property(marking, property(marking, b, "scales-number", scales), "plu-number-scales", plu);
    }

    /**
     * The department is always 1; a null sent leaves sent_to_scales null. Returns the price row
     * id.
     */
    public static long price(String marking, long number, long price, Timestamp begin, Timestamp end, Boolean sent) {
        return (Long) sql("INSERT INTO catalog_price (product_marking, department_number, number, price, begin_date, end_date, sent_to_scales) "
                + "VALUES (?, 1, ?, ?, ?, ?, ?) RETURNING id", marking, number, price, begin, end, sent);
    }

    public static void barcode(String marking, String code) {
        // A new barcode is not deleted, not excluded from scales and not yet sent.
        sql("INSERT INTO catalog_barcode (product_marking, code, deleted, do_not_send_to_scales, sent_to_scales) VALUES (?, ?, false, false, false)",
                marking, code);
    }

    /**
     * pluGenerationMethod may be null, as most callers pass; the tests that pass PRODUCT_CODE
     * expect PLU numbers equal to the product code.
     */
    public static long template(String name, boolean serveAll, String pluGenerationMethod) {
        return (Long) sql("INSERT INTO scales_template (name, deleted, serve_all_products, plu_generation_method) VALUES (?, false, ?, ?) RETURNING id",
                name, serveAll, pluGenerationMethod);
    }

    /**
     * state is stored as text, such as NOTHING, NEW or TEMPLATE_CHANGED in the tests; template is
     * an id returned by template.
     */
    public static void scales(long number, String code, String model, String address, long template, boolean deleted, String state) {
        sql("INSERT INTO scales_scales (number, code, model, addressing, deleted, state, scales_template_id) VALUES (?, ?, ?, ?, ?, ?, ?)",
                number, code, model, address, deleted, state, template);
    }

    /** Links as "scales:plu number:action:status", ordered. */
    public static List<Object[]> links() {
        // Each row has a single column, so a link of scales S1 to PLU 1234 with action 0 and
        // status 0 reads S1:1234:0:0. The inner join drops any link whose PLU row is missing.
        return TestContainer.rows("SELECT l.scales_code || ':' || p.number || ':' || l.actiontype || ':' || l.status FROM scales_linktoplu l "
                + "JOIN scales_plues p ON p.id = l.id_plu ORDER BY l.scales_code, p.number, l.actiontype");
    }

    public static String linkList() {
        StringBuilder s = new StringBuilder();
        for (Object[] row : links()) {
            // Joins the rows with single spaces and adds no trailing space, so an empty link table
            // gives an empty string.
            s.append(s.length() == 0 ? "" : " ").append(row[0]);
        }
        return s.toString();
    }
}
