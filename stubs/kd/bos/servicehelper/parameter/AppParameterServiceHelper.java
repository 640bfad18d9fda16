package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform's app parameters: per app and org, kept in the store as
 * bos_appparameter records.
 */
public class AppParameterServiceHelper {

    public static Object getParameter(String appNum, Long orgId, String name) {
        DynamicObject[] parameters = BusinessDataServiceHelper.load("bos_appparameter", name,
                new QFilter[]{new QFilter("app", "=", appNum), new QFilter("org", "=", orgId)});
        return parameters.length == 0 ? null : parameters[0].get(name);
    }
}
