/*
 * Stand-in for the host platform's DispatchServiceHelper: a call to a service of another application
 * is answered by the handler registered with kd.bos.stub.Host.registerService under
 * "<appId>.<serviceName>" (e.g. "cal.ProfitCenterService"), else under the bare service name. With
 * none registered the call fails as it does on a host where that application is not deployed.
 */
package kd.bos.servicehelper;

import kd.bos.exception.KDBizException;
import kd.bos.stub.Host;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Host.Handler handler = handler(appId, serviceName);
        if (handler == null) {
            throw new KDBizException("Service " + serviceName + " of application " + appId + " (cloud " + cloudId
                    + ") is not available.");
        }
        return handler.invoke(methodName, params == null ? new Object[0] : params);
    }

    private static Host.Handler handler(String appId, String serviceName) {
        Host.Handler h = Host.service(appId + "." + serviceName);
        return h != null ? h : Host.service(serviceName);
    }
}
