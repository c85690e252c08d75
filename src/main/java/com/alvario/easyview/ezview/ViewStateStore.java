package com.alvario.easyview.ezview;

import java.util.HashMap;
import java.util.Map;

/** When each viewer's state (by its book key) was last saved in this process. */
public class ViewStateStore {
    private static final Map<String, Long> savedAt = new HashMap<>();

    public static synchronized void save(String key) {
        if (key == null) return;
        savedAt.put(key, System.currentTimeMillis());
    }
}
