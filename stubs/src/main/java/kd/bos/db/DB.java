/*
 * Stand-in for the host's SQL access: runs the given SQL on one in-memory H2 database. The tables
 * that the module's SQL touches are created from h2/schema.sql on the class path at first use.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.ListDataSet;

import kd.bos.exception.KDException;

public class DB {
    private static final String URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1";
    private static volatile boolean initialized;

    private static Connection connect() throws SQLException {
        Connection connection = DriverManager.getConnection(URL);
        if (!initialized) {
            synchronized (DB.class) {
                if (!initialized) {
                    try (InputStream in = DB.class.getClassLoader().getResourceAsStream("h2/schema.sql");
                         Statement statement = connection.createStatement()) {
                        if (in != null) {
                            String script = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                            for (String sql : script.split(";")) {
                                if (!sql.trim().isEmpty()) {
                                    statement.execute(sql);
                                }
                            }
                        }
                    } catch (IOException e) {
                        throw new SQLException(e);
                    }
                    initialized = true;
                }
            }
        }
        return connection;
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(dialect(sql));
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object param = params[i];
                statement.setObject(i + 1, param instanceof java.util.Date && !(param instanceof java.sql.Timestamp)
                        ? new java.sql.Timestamp(((java.util.Date) param).getTime()) : param);
            }
        }
    }

    private static final java.util.regex.Pattern TOP = java.util.regex.Pattern.compile("(?i)^\\s*SELECT\\s+(DISTINCT\\s+)?TOP\\s+(\\d+)\\s*,\\s*(\\d+)\\s");

    /**
     * The host's KSQL layer writes KSQL in the database's dialect; for H2: "SELECT [DISTINCT] TOP n,m"
     * (n rows after the first m) becomes LIMIT n OFFSET m, and {ts'...'} a TIMESTAMP literal.
     */
    private static String dialect(String sql) {
        java.util.regex.Matcher top = TOP.matcher(sql);
        if (top.find()) {
            sql = "SELECT " + (top.group(1) == null ? "" : "DISTINCT ") + sql.substring(top.end())
                    + " LIMIT " + top.group(2) + " OFFSET " + top.group(3);
        }
        return sql.replaceAll("\\{ts\\s*'([^']*)'\\s*}", "TIMESTAMP '$1'");
    }

    /** The SQL function CHARINDEX(search, text) of the host's database: 1-based position, 0 when absent (bound in h2/schema.sql). */
    public static int charindex(String search, String text) {
        return search == null || text == null ? 0 : text.indexOf(search) + 1;
    }

    /** The SQL function LEN(text) of the host's database: the length without trailing blanks (bound in h2/schema.sql). */
    public static Integer len(String text) {
        return text == null ? null : text.replaceAll(" +$", "").length();
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "SELECT COUNT(1) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)",
                new Object[]{tableName}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    /**
     * This stub ignores the route: every call opens a connection to the same in-memory H2
     * database, unlike the host, where the route chooses the database the SQL runs on.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = connect();
             PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, e.getMessage());
        }
    }

    public static <T> T query(DBRoute route, SqlBuilder builder, ResultSetHandler<T> handler) {
        return query(route, builder.getSql(), builder.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** Runs the query and keeps its rows as a data set; column names are lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            Field[] fields = new Field[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(meta.getColumnLabel(i + 1).toLowerCase(Locale.ROOT), DataType.UnknownType);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new ListDataSet(new RowMeta(fields), rows);
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.execute();
        } catch (SQLException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    private static final ThreadLocal<String> READ_WRITE_ROUTE = new ThreadLocal<>();

    /** Marks the current thread to read through the given route's read-write database. */
    public static void beginThreadAutoReadWrite(String routeKey) {
        // In this stub the key only sits in a thread-local that no query reads, so it changes
        // nothing. This differs from the host, where it sends the thread's reads to the route's
        // read-write database.
        READ_WRITE_ROUTE.set(routeKey);
    }

    public static void endThreadReadWrite() {
        READ_WRITE_ROUTE.remove();
    }
}
