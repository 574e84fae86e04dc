package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for xUtils 2's Selector: a query on one entity class for DbUtils. Column names and
 * operators go into the SQL; every value stays a bound parameter.
 */
public class Selector {

    private static final List<String> OPERATORS = Arrays.asList(
            "=", "!=", "<>", "<", ">", "<=", ">=", "like", "LIKE");

    private final Class<?> entityType;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> whereArgs = new ArrayList<Object>();
    private String orderBy;
    private int limit = -1;
    private int offset;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String columnName, String op, Object value) {
        where.setLength(0);
        whereArgs.clear();
        return append("", columnName, op, value);
    }

    public Selector and(String columnName, String op, Object value) {
        return append(" AND ", columnName, op, value);
    }

    public Selector orderBy(String columnName, boolean desc) {
        orderBy = "\"" + columnName + "\"" + (desc ? " DESC" : " ASC");
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Selector offset(int offset) {
        this.offset = offset;
        return this;
    }

    private Selector append(String joiner, String columnName, String op, Object value) {
        // Only the operators listed in OPERATORS pass; any other, such as "in" or "between",
        // throws IllegalArgumentException in this stub, while xUtils 2 builds IN (...) and BETWEEN
        // ... AND ... conditions from those two.
        if (!OPERATORS.contains(op)) {
            throw new IllegalArgumentException("operator " + op);
        }
        if (where.length() > 0) {
            where.append(joiner);
        }
        where.append('"').append(columnName).append('"');
        if (value == null && ("=".equals(op) || "!=".equals(op) || "<>".equals(op))) {
            where.append("=".equals(op) ? " IS NULL" : " IS NOT NULL");
        } else {
            where.append(' ').append(op).append(" ?");
            whereArgs.add(value);
        }
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The WHERE, ORDER BY, LIMIT and OFFSET part, with a ? for each of getArgs(). */
    public String getClauses() {
        StringBuilder sql = new StringBuilder();
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit >= 0 || offset > 0) {
            sql.append(" LIMIT ? OFFSET ?");
        }
        return sql.toString();
    }

    public List<Object> getArgs() {
        List<Object> args = new ArrayList<Object>(whereArgs);
        if (limit >= 0 || offset > 0) {
            args.add(limit);
            args.add(offset);
        }
        return args;
    }
}
