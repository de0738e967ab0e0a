/*
 * Stand-in for the host platform's MaccThreadHelper: runs the task on a new thread of the pool's name
 * and returns at once. Stand-in only: await() waits for the tasks started so far (for tests).
 */
package kd.bos.ext.macc.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.stub.Host;

public class MaccThreadHelper {

    private static final List<Thread> STARTED = new CopyOnWriteArrayList<>();

    static {
        Host.onReset(STARTED::clear);
    }

    public static void execute(Runnable task, MaccTaskType type) {
        Thread t = new Thread(task, "macc-" + type.name().toLowerCase());
        t.setDaemon(true);
        STARTED.add(t);
        t.start();
    }

    public static void await() throws InterruptedException {
        for (Thread t : STARTED) {
            t.join();
            STARTED.remove(t);
        }
    }
}
