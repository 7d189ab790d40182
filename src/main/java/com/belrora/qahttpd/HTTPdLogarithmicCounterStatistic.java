package com.belrora.qahttpd;

import java.util.concurrent.atomic.AtomicLongArray;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * Thread-safe histogram of millisecond values in log10 ranges: 0-9, 10-99, 100-999, ...
 * Negative values are counted in the first range.
 */
public class HTTPdLogarithmicCounterStatistic {

    // a long has at most 19 decimal digits
    private final AtomicLongArray rangeCounters = new AtomicLongArray(19);

    // ranges always shown, also when empty: 0 ms up to 99999 ms
    private static final int MIN_RANGES_SHOWN = 5;

    /**
     * The range is the number of digits minus one: 250 becomes 25 and then 2, so range 2
     * (100-999). Negative values skip the loop. Long.MAX_VALUE reaches range 18, the last slot.
     */
    public void addValue(long millis) {
        int range = 0;
        while (millis >= 10) {
            millis /= 10;
            range++;
        }
        rangeCounters.incrementAndGet(range);
    }

    /**
     * One object per range: {"fromMillis": 10, "toMillis": 99, "count": 5}
     */
    public JsonArray getJsonArray() {
        // Ranges above the fifth appear only up to the highest non-empty one. A single value of
        // 123456 ms shows six ranges, the last one 100000-999999.
        int lastRange = MIN_RANGES_SHOWN - 1;
        for (int x = lastRange + 1; x < rangeCounters.length(); x++) {
            if (rangeCounters.get(x) > 0) {
                lastRange = x;
            }
        }
        JsonArray jsonArray = new JsonArray();
        long from = 0;
        long to = 9;
        for (int x = 0; x <= lastRange; x++) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.add("fromMillis", from);
            jsonObject.add("toMillis", to);
            jsonObject.add("count", rangeCounters.get(x));
            jsonArray.add(jsonObject);
            from = to + 1;
            // Ten times 10^18 exceeds a long, so the last range, which starts at 10^18, ends at
            // Long.MAX_VALUE.
            to = (x < 17) ? from * 10 - 1 : Long.MAX_VALUE;
        }
        return jsonArray;
    }
}
