package kd.macc.cad.common.utils;

import java.util.Map;

/**
 * Replacement for the cost-accounting base module: the message entries of a result map.
 */
public class MsgUtils {

    public static void putMsg2Map(String type, String msg, Map<String, String> map) {
        map.put("type", type);
        map.put("msg", msg);
    }
}
