package app.cachesize;

/** Storage location types. */
public enum StorageType {
	/**
	 * Codes are ordinals, so reordering or inserting constants changes what stored codes map to.
	 */
	SYSTEM,
	DEVICE,
	EXT_SD;

	/** Build from stored code; falls back to SYSTEM if unknown. */
	public static StorageType fromCode(int code) {
		for (StorageType t : values()) {
			if (code == t.getCode()) return t;
		}
		return SYSTEM;
	}

	/** Build from stored name; null or empty gives SYSTEM, "0" gives SYSTEM, any other unknown value EXT_SD. */
	public static StorageType fromName(String name) {
		if (name == null || name.isEmpty()) return SYSTEM;
		// Matching against constant names is case-sensitive.
		for (StorageType t : values()) if (name.equals(t.getName())) return t;
		if (name.equals("0")) return SYSTEM;
		return EXT_SD;
	}

	public int getCode() {
		return ordinal();
	}

	public String getName() {
		return name();
	}
}
