package kd.macc.cad.common.helper;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Replacement for the cost-accounting base module: the texts of an operation result.
 */
public class OperationResultHelper {

    /**
     * The result's error texts, joined.
     */
    public static String errorMsgHandle(OperationResult result) {
        return String.join(" ", result.getAllErrorInfo());
    }
}
