/* Stand-in for the host platform's DispatchService: another application's service entry (the library only looks it up). */
package kd.bos.service;

public interface DispatchService {
}
