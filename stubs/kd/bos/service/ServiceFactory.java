/*
 * Stand-in for the host platform's ServiceFactory: the implementation registered with
 * kd.bos.stub.Host.registerService(Class, impl); the PermissionService is otherwise the built-in one
 * that answers from the stored permission rows (see PermissionServiceHelper).
 */
package kd.bos.service;

import kd.bos.exception.KDBizException;
import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.Host;

public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        T impl = Host.service(type);
        if (impl != null) {
            return impl;
        }
        if (type == PermissionService.class) {
            PermissionService ps = PermissionServiceHelper::getDataRule;
            return type.cast(ps);
        }
        throw new KDBizException("Service " + type.getName() + " is not available.");
    }
}
