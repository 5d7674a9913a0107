package com.brivazo.global.algo.taichi.scripts.util;

/**
 * Converts a numeric trade item id into the short id used in item URLs (base 36), and nothing else.
 */
public class TradeItemIdConvertor {

    /**
     * A null id gives null.
     */
    public static String idToUrl(Long tradeItemId) {
        // Digits run 0-9 then a-z, so 36 gives "10" and 1295 gives "zz".
        return tradeItemId == null ? null : Long.toString(tradeItemId, Character.MAX_RADIX);
    }
}
