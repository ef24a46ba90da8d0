package c.i.a.g0;

/**
 * The product edition of this build: MaApplication reads it at start from the build flag EDITION
 * in assets/settings.properties (shipped 0, the standard edition).
 */
public class CompatUtils {

    /** 1 controller, 2 (checked directly by the agent screen), 3 integrated, 4 TV box. */
    public static int edition;

    public static boolean isControllerEdition() {
        return edition == 1;
    }

    public static boolean isIntegratedEdition() {
        return edition == 3;
    }

    public static boolean isTvBoxEdition() {
        return edition == 4;
    }
}
