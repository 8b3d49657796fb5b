package com.bradavan.lib.json;

/**
 * Beans that support customized output of JSON text shall implement this
 * interface.
 */
public interface JSONAware {

    /**
     * @return JSON text
     */
    String toJSONString();

    /**
     * Same text as toJSONString(), laid out using the given tab count.
     */
    String toJSONString(int tab);
}
