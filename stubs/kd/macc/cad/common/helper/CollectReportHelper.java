package kd.macc.cad.common.helper;

/**
 * Replacement for the cost-accounting base module: whether collect reports are turned off.
 */
public class CollectReportHelper {

    /**
     * True only where the system property {@code collectreport.disable} is "true".
     */
    public static boolean disableCollectReport() {
        return Boolean.getBoolean("collectreport.disable");
    }
}
