package kd.macc.eca.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 时间单位换算：按计量单位的时长（秒）换算单价。
 */
public class TimeConverter {

    /**
     * Re-expresses a price per srcUnit as a price per destUnit (price × dest size ÷ src size, at
     * 20 decimals); null where either unit is unknown.
     */
    public static BigDecimal convertPriceByConversionFactor(Long srcUnit, Long destUnit, BigDecimal price) {
        // Where srcUnit equals destUnit, the one row found gives both sizes.
        QFilter filter = new QFilter("id", "in", new Long[] {srcUnit, destUnit});
        Map<Long, BigDecimal> sizeMap = new HashMap<>(4);
        for (DynamicObject unit : QueryServiceHelper.query("bd_measureunits", "id,size", filter.toArray())) {
            sizeMap.put(unit.getLong("id"), unit.getBigDecimal("size"));
        }
        BigDecimal srcSize = sizeMap.get(srcUnit);
        BigDecimal destSize = sizeMap.get(destUnit);
        if (srcSize == null || destSize == null) {
            return null;
        }
        // Example: 60 per hour (size 3600) becomes 60 × 60 ÷ 3600 = 1 per minute (size 60). A
        // source size of zero throws ArithmeticException.
        return price.multiply(destSize).divide(srcSize, 20, RoundingMode.HALF_UP);
    }
}
