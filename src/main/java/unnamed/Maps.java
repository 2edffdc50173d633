package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds the maps that answer the channel. */
public final class Maps {
    private Maps() {}

    /** The pairs' keys and values, in the order given. */
    public static Map<Object, Object> mapOf(ValuePair... pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (ValuePair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
