/* Stand-in for the host platform's KDBizException: a business error carrying its message. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
