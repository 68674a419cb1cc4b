package com.soltefen.mobile.settings;

import com.soltefen.mobile.AppInfo;
import com.soltefen.mobile.util.SdkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Reads the operands of the configuration's device filter. An operand is either a nested query
 * {"logicalOperator": "and"|"or", "operands": [...]} or a condition
 * {"attribute": name, "operator": "eq"|"ne"|"gt"|"ge"|"lt"|"le"|"in", "value": v} on an AppInfo
 * attribute; versions compare part by part, numbers by value, other values as text.
 */
public final class FilterParser {

    private FilterParser() {
    }

    public static Collection<Filter> parseFilters(List operands) {
        List<Filter> filters = new ArrayList<>();
        if (operands != null) {
            for (Object operand : operands) {
                Map map = (Map) operand;
                if (map.containsKey("operands")) {
                    Object operator = map.get("logicalOperator");
                    LogicalOperator logical = SdkUtils.enumValue(LogicalOperator.class, operator == null ? "and" : String.valueOf(operator));
                    filters.add(new NestedQuery(logical, parseFilters((List) map.get("operands"))));
                } else {
                    filters.add(new AttributeFilter((String) map.get("attribute"), String.valueOf(map.get("operator")), map.get("value")));
                }
            }
        }
        return filters;
    }

    public static final class AttributeFilter implements Filter {

        public final String attribute;
        public final String operator;
        public final Object value;

        public AttributeFilter(String attribute, String operator, Object value) {
            this.attribute = attribute;
            this.operator = operator;
            this.value = value;
        }

        @Override
        public boolean matches(AppInfo appInfo, HashSet keys) {
            Object actual = appInfo.attributes.opt(attribute);
            if (actual == null) {
                return false;
            }
            if ("in".equals(operator)) {
                for (Object item : (Collection) value) {
                    if (compare(actual, item) == 0) {
                        return true;
                    }
                }
                return false;
            }
            int order = compare(actual, value);
            switch (operator) {
                case "eq":
                    return order == 0;
                case "ne":
                    return order != 0;
                case "gt":
                    return order > 0;
                case "ge":
                    return order >= 0;
                case "lt":
                    return order < 0;
                case "le":
                    return order <= 0;
                default:
                    throw new UnsupportedOperationException("Operator " + operator + " not supported");
            }
        }

        static int compare(Object actual, Object expected) {
            if (actual instanceof Version) {
                return ((Version) actual).compareTo(Version.parse(expected));
            }
            if (actual instanceof Number && expected instanceof Number) {
                return Double.compare(((Number) actual).doubleValue(), ((Number) expected).doubleValue());
            }
            return String.valueOf(actual).compareToIgnoreCase(String.valueOf(expected));
        }

        @Override
        public String toString() {
            return attribute + " " + operator + " " + value;
        }
    }
}
