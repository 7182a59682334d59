/*
 * Stand-in for the retail server's product technology settings (stubs/): whether weight goods are
 * sent to scales, and how many minutes ahead a price counts.
 */
package ru.vallera.setretailx.products;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import ru.vallera.pos.PKGenerated;

@Entity
@Table(name = "products_tt_settings")
@NamedQuery(name = "get-tech-process-settings", query = "SELECT s FROM ProductTTSettingsEntity s ORDER BY s.id")
public class ProductTTSettingsEntity extends PKGenerated {

    private static final long serialVersionUID = 1L;

    @Column(name = "sending_to_scales_enabled")
    private boolean sendingToScalesEnabled;

    /** In minutes. */
    @Column(name = "sending_to_scales_delay")
    private Long sendingToScalesDelay;

    public boolean isSendingToScalesEnabled() {
        return sendingToScalesEnabled;
    }

    public void setSendingToScalesEnabled(boolean sendingToScalesEnabled) {
        this.sendingToScalesEnabled = sendingToScalesEnabled;
    }

    public Long getSendingToScalesDelay() {
        return sendingToScalesDelay;
    }

    public void setSendingToScalesDelay(Long sendingToScalesDelay) {
        this.sendingToScalesDelay = sendingToScalesDelay;
    }

    @Override
    public String toString() {
        return String.format("product-tt-settings [enabled: %s, delay: %s min]", sendingToScalesEnabled, sendingToScalesDelay);
    }
}
