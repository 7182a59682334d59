/*
 * Local EJB view through which callers schedule a delayed load of a scales device.
 */
package ru.vallera.scales.tech.sending;

import javax.ejb.Local;

import ru.vallera.scales.tech.core.scales.Scales;

@Local
public interface ScalesLoaderServiceLocal {

	void load(Scales scales, int delay);
	
}
