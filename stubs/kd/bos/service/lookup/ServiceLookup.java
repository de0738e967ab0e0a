/*
 * Stand-in for the host platform's ServiceLookup: an implementation registered with
 * kd.bos.stub.Host.registerService(Class, impl) wins; a DispatchService is otherwise a plain one of
 * the given application.
 */
package kd.bos.service.lookup;

import kd.bos.exception.KDBizException;
import kd.bos.service.DispatchService;
import kd.bos.stub.Host;

public class ServiceLookup {

    public static <T> T lookup(Class<T> type, String appId) {
        T impl = Host.service(type);
        if (impl != null) {
            return impl;
        }
        if (type == DispatchService.class) {
            return type.cast(new DispatchService() { });
        }
        throw new KDBizException("No " + type.getSimpleName() + " of application " + appId + " is available.");
    }
}
