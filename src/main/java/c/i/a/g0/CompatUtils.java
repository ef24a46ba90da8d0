package c.i.a.g0;

/**
 * The product edition of this build. Nothing in the program sets edition, so it stays 0, the
 * standard edition, and every edition check below answers false.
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
