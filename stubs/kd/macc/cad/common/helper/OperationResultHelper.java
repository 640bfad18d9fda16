package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Replacement for the cost-accounting base module: the texts of an operation result.
 */
public class OperationResultHelper {

    /**
     * The result's message and error texts, joined.
     */
    public static String errorMsgHandle(OperationResult result) {
        List<String> texts = new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(result.getMessage())) {
            texts.add(result.getMessage());
        }
        texts.addAll(result.getAllErrorInfo());
        return String.join(" ", texts);
    }
}
