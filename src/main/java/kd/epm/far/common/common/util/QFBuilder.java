package kd.epm.far.common.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects filters that all have to hold (the QFilter[] of a query).
 */
public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder and(QFilter filter) {
        return add(filter);
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    /**
     * Joins the filter with OR onto the last added one.
     */
    public QFBuilder or(QFilter filter) {
        filters.get(filters.size() - 1).or(filter);
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
