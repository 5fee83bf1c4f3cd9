package app.series;

import java.util.ArrayList;
import java.util.List;

/**
 * One indicator formula, e.g. "EMA(9,(EMADiff(26,12,(CLOSE()))))": its name, and its parameters,
 * each a number or a nested expression written in brackets. The id is the formula text, so two
 * expressions of the same formula share cached results.
 */
public class IndicatorExpression {
    public String id;
    public String name;
    public String expression;
    private final List<Object> params = new ArrayList<>();

    public IndicatorExpression() {
    }

    private IndicatorExpression(String formula) {
        setFormula(formula);
    }

    /** Parses name and parameters; text without brackets is a name with no parameters. */
    public void setFormula(String formula) {
        expression = formula.trim();
        id = expression;
        params.clear();
        int open = expression.indexOf('(');
        if (open < 0) {
            name = expression;
            return;
        }
        name = expression.substring(0, open).trim();
        int close = expression.lastIndexOf(')');
        String args = expression.substring(open + 1, close < open ? expression.length() : close);
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= args.length(); i++) {
            char c = i < args.length() ? args.charAt(i) : ',';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String arg = args.substring(start, i).trim();
                if (arg.startsWith("(") && arg.endsWith(")")) {
                    params.add(new IndicatorExpression(arg.substring(1, arg.length() - 1)));
                } else if (!arg.isEmpty()) {
                    params.add(Double.valueOf(arg));
                }
                start = i + 1;
            }
        }
    }

    /**
     * Parameter index, or defaultValue when there is none; a number comes back as the kind of
     * number the default is.
     */
    @SuppressWarnings("unchecked")
    public <T> T getParam(int index, T defaultValue) {
        if (index >= params.size()) {
            return defaultValue;
        }
        Object value = params.get(index);
        if (value instanceof Number && defaultValue instanceof Number) {
            Number n = (Number) value;
            if (defaultValue instanceof Integer) {
                value = n.intValue();
            } else if (defaultValue instanceof Float) {
                value = n.floatValue();
            } else if (defaultValue instanceof Long) {
                value = n.longValue();
            }
        }
        return (T) value;
    }

    @Override
    public String toString() {
        return expression;
    }
}
