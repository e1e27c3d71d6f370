/*
 * Hands out per-key sequence numbers as strings, starting at zero. For a new key the first call
 * returns "0", the next "1", and so on, and each key counts on its own.
 */
package su.zenlebex.client.service;

import java.util.HashMap;
import java.util.Map;

public class SequenceCounter {
    private Map counters;

    public SequenceCounter(){
        counters = new HashMap();
    }

    public String nextCount(String key) {

        if(!counters.containsKey(key)){
            counters.put(key, 1);
            return "0";
        }
        Integer value = (Integer) counters.get(key);
        counters.put(key,value + 1);
        return String.valueOf(value);
    }

}
