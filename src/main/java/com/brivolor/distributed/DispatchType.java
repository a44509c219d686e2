package com.brivolor.distributed;

/**
 * How a NetworkEngine routes a dispatch packet.
 */
public enum DispatchType {
	/** The local engine with the object, else one load balanced remote engine, else the first protocol engine. */
	GET,
	/** Only a local engine with the object. */
	LOCAL_GET,
	/** Every local engine with the method and the load balanced remote engines. */
	MULTIPLE_GET,
	/** Always sent through the first protocol engine. */
	EXECUTE,
	/** Saved locally in a dispatch transaction and replicated to the load balanced engines. */
	SAVE,
	/** As SAVE, but the local transaction commits at once. */
	LOCAL_SAVE,
	/** Deleted locally in a dispatch transaction and on the load balanced engines. */
	DELETE,
	/** As DELETE, but the local transaction commits at once. */
	LOCAL_DELETE
}
