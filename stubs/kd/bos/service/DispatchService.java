/* Stand-in for the host platform's DispatchService: calls a named service of the application it was looked up for. */
package kd.bos.service;

public interface DispatchService {

    Object invoke(String serviceName, String methodName, Object... params);
}
