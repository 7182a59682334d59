/*
 * Groups scales into enabled devices and disabled placeholders, and keeps a set of scales codes
 * per group for membership checks. Lists and sets are created lazily on the first add, so until
 * then the getters return empty lists and the lookups return false. A duplicate add is kept twice
 * in its list but only once in its code set.
 */
package ru.vallera.scales.tech.sending;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.vallera.scales.tech.core.communication.CommunicationException;
import ru.vallera.scales.tech.core.scales.Scales;
import ru.vallera.scales.tech.core.scales.ScalesException;
import ru.vallera.setretailx.scales.Message;
import ru.vallera.setretailx.scales.PLU;

public class ScalesMap {

	private List<Scales> enabled;
	
	/**
	 * Mirrors the codes of the enabled list, so isEnabled is a hash lookup rather than a scan of
	 * the list.
	 */
	private Set<String> enabledCodes;
	
	private List<Scales> disabled;
	
	private Set<String> disabledCodes;
	
	
	public ScalesMap() {

	}
	
	public void addEnabled(Scales scales) {
		if (enabled == null) {
			enabled = new ArrayList<>();
		}
		enabled.add(scales);
		if (enabledCodes == null) {
			enabledCodes = new HashSet<>();
		}
		// HashSet accepts a null code, but isEnabled rejects a null argument, so a scales with a
		// null code is stored yet never reported as enabled.
		enabledCodes.add(scales.getScalesCode());
	}
	
	public void addDisabled(String model, int number, String code) {
		if (disabled == null) {
			disabled = new ArrayList<>();
		}
		DisabledScales scales = new DisabledScales(model, number, code);
		disabled.add(scales);
		if (disabledCodes == null) {
			disabledCodes = new HashSet<>();
		}
		disabledCodes.add(scales.getScalesCode());
	}
	
	public List<Scales> getEnabled() {
		if (enabled == null) {
			return Collections.emptyList();
		}
		// Returns the internal list itself, not a copy, so a caller that changes it also changes
		// this map.
		return enabled;
	}
	
	public List<Scales> getDisabled() {
		if (disabled == null) {
			return Collections.emptyList();
		}
		return disabled;
	}
	
	public boolean isEnabled(String scalesCode) {
		// A null code, or a map with no enabled scales, returns false rather than throwing.
		if (enabledCodes == null || scalesCode == null) {
			return false;
		}
		return enabledCodes.contains(scalesCode);
	}
	
	public boolean isDisabled(String scalesCode) {
		if (disabledCodes == null || scalesCode == null) {
			return false;
		}
		return disabledCodes.contains(scalesCode);
	}
	
	/**
	 * Класс, содержащий информацию об отключенных весах. <br>
	 * Все операции загрузки и очистки на этих весах ничего не делают.
	 *
	 */
	private class DisabledScales extends Scales {
		
		private static final long serialVersionUID = 1L;

		/**
		 * Builds the placeholder without a device: null goes to the Scales constructor, and the
		 * identifying fields are assigned directly so getScalesCode and the other getters work for
		 * it.
		 */
		public DisabledScales(String model, int number, String code) {
			super(null);
			this.model = model;
			this.number = number;
			this.scalesCode = code;
		}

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

	}

}
