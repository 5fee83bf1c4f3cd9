package app.sort;

import android.content.Intent;

import java.util.Comparator;

/**
 * Orders intents (quotes) by one extra. The sort key's type says how the extra is stored:
 * 0 an int (e.g. "code"), 1 a float (changes, percentages), 2 a long (volume, turnover).
 * A missing extra counts as 0.
 */
public class ExtraComparator implements Comparator<Intent> {

    private String key = "code";
    private int type;
    private boolean ascending = true;

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public void setSortKey(String key, int type) {
        this.key = key;
        this.type = type;
    }

    @Override
    public int compare(Intent a, Intent b) {
        int result;
        switch (type) {
            case 1:
                result = Float.compare(a.getFloatExtra(key, 0F), b.getFloatExtra(key, 0F));
                break;
            case 2:
                result = Long.compare(a.getLongExtra(key, 0L), b.getLongExtra(key, 0L));
                break;
            default:
                result = Integer.compare(a.getIntExtra(key, 0), b.getIntExtra(key, 0));
                break;
        }
        return ascending ? result : -result;
    }
}
