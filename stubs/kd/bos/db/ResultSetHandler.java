/* Stand-in for the host platform's ResultSetHandler: turns the ResultSet of a raw query into the caller's result. */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
