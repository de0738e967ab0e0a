/* Stand-in for the host platform's TimeServiceHelper: the clock of this process. */
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
