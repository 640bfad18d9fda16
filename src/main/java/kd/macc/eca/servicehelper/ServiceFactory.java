/*
 * Maps service names to implementation class names and returns the singleton registered for the
 * mapped class through TypesContainer. The overload that takes a class looks it up by its simple
 * name, so that name must match a key.
 */
package kd.macc.eca.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 服务接口实现类的获取工厂,按服务名取已注册的单例对象,若无,则创建并注册.
 */

public class ServiceFactory {
    private static Map<String, String> serviceMap = new HashMap<>();
 
    static {
        serviceMap.put("WorkHoursFeeService","kd.macc.eca.meservice.WorkHoursFeeServiceImpl");
    }
    /**
    * 根据服务名称返回实例化后的类对象
    * @param service 服务名称
    * @return Object
    */
    public static Object getService(String service) {
        String className = serviceMap.get(service);
        // An unknown name throws right away instead of returning null.
        if (className == null) {
            throw new RuntimeException(String.format(
                    ResManager.loadKDString("“%s”对应的服务实现未找到。", "ServiceFactory_0", "macc-cad-servicehelper"), service));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
 
    public static <T> T getService(Class<T> serviceClass) {
        // The cast to T is unchecked, so a type mismatch shows up only where the caller uses the
        // result.
        return (T) getService(serviceClass.getSimpleName());
    }
}
