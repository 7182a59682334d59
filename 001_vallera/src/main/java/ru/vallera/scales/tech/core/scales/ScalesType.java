/*
 * Lists the supported scale models, each with the model string used in scale records and a flag
 * for whether its address carries a port. initScalesLoader maps a record's model to a constant
 * with getByName, then picks a driver and port kind from that constant.
 */
package ru.vallera.scales.tech.core.scales;

public enum ScalesType {
	MASSA_K("MASSA_K", true),
	BIZERBA_BS("BIZERBA_BS", true),
	BIZERBA_BC_II("BIZERBA_BC_II", true),
	BIZERBA_SC("BIZERBA_SC", true),
	BIZERBA_SC_II("BIZERBA_SC_II", true),
	BIZERBA_KH800("BIZERBA_KH800", true),
	BIZERBA_CEH800("BIZERBA_CEH800", true),
	BIZERBA("BIZERBA", true),
	TOLEDO_362("TOLEDO_362", true),
	TOLEDO("TOLEDO", true),
	DIGI_FILE("DIGI_FILE", false),
	DIGI_TCP("DIGI_TCP", true),
	DIGI_TCP_SM700("DIGI_TCP_SM700", true),
	CAS_16("CAS_16", true),
	CAS_CL5000J("CAS_CL5000J", true),
	BIZERBA_GXNET("BIZERBA_GXNET", false),
	DIBAL("DIBAL", true),
	VIRTUAL("VirtualScales", false),
	METLER_TOLEDO("METLER_TOLEDO", false),
	EASYCOM("EasyCom", false),
	SHTRIH_PRINT("SHTRIH_PRINT", true),
	DEFAULT("", true);
	
	private String name;
	private boolean portRequired;
	
	private ScalesType(String name, boolean isPortRequired) {
		this.name = name;
		this.portRequired = isPortRequired;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Case-sensitive match on the stored name, so VIRTUAL matches only "VirtualScales" and EASYCOM
	 * only "EasyCom". A null or unknown name returns DEFAULT.
	 */
	public static ScalesType getByName(String name){
		for(ScalesType type : ScalesType.values())
			if(type.name.equals(name))
				return type;
		return DEFAULT;
	}

	public boolean isPortRequired() {
		return portRequired;
	}
	
}
