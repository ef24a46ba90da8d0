package c.i.a.d0;

/** Names of the controller edition's settings files. */
public class PrefKeys {
	/** The network config (CTL_TOHOST, CTL_TOPORT lines), a device path. */
	public static final String PREFERENCE_NTC_CFG_FILE = "/data/data/com.lornevan.totalcontrol/ntc.cfg";
}
