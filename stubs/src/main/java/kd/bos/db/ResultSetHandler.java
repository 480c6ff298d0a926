/* Stand-in for the host's result-set reader. */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet resultSet) throws Exception;
}
