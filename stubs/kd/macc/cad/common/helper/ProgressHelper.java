package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.macc.cad.common.dto.ProgressParamDto;

/**
 * Replacement for the cost-accounting base module: progress bars by id, kept in memory (the host's
 * cache).
 */
public class ProgressHelper {

    private static final Map<String, ProgressParamDto> PROGRESS = new HashMap<>();

    /**
     * The progress open under this id, or null.
     */
    public static ProgressParamDto getProgressParam(String id) {
        return PROGRESS.get(id);
    }

    public static void setProgressParam(String id, ProgressParamDto param) {
        PROGRESS.put(id, param);
    }

    /**
     * Shows the error text on the progress open under this id.
     */
    public static void showError(String id, String msg) {
        ProgressParamDto param = PROGRESS.get(id);
        if (param != null) {
            param.setOpContent(msg);
        }
    }
}
