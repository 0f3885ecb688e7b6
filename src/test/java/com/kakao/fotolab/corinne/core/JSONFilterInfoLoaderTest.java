/*
 * Checks that JSONFilterInfoLoader builds a filter from JSON and rejects specs whose parameter
 * nodes and links do not match up. Every case shares one alphablend filter from spec and differs
 * only in its parameter nodes and extra chain links.
 */
package com.kakao.fotolab.corinne.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONFilterInfoLoaderTest {

    /**
     * Splices the parameters into the parameters array. It appends chain, which must begin with a
     * comma, after the base link from input in to adjustment a at texOrigin.
     */
    private static String spec(String parameters, String chain) {
        return "{\"filters\":[{\"filterId\":\"F\",\"alias\":\"F\","
                + "\"inputs\":[{\"id\":\"in\",\"param\":\"source\"}],"
                + "\"adjustments\":[{\"id\":\"a\",\"module\":\"alphablend\",\"params\":[\"alpha\",\"0.5\"]}],"
                + "\"parameters\":[" + parameters + "],\"chain\":[[\"in\",\"a\",\"texOrigin\"]" + chain + "]}]}";
    }

    @Test
    public void everyNodeMustBeLinkedAndEveryLinkMustNameANode() {
        FilterInfo filter = JSONFilterInfoLoader.loadFilterList(spec("", "")).get(0);
        assertEquals(1, filter.getInputNodes().size());
        assertEquals("alphablend", filter.adjusts()[0].name);

        String alpha = "{\"id\":\"p\",\"name\":\"alpha\",\"param\":\"0.2\"}";
        // Parameter p is accepted once a link feeds it into the alpha slot of a, and the list then
        // holds the one filter.
        assertEquals(1, JSONFilterInfoLoader.loadFilterList(spec(alpha, ",[\"p\",\"a\",\"alpha\"]")).size());
        // a parameter no link uses
        assertThrows(IllegalStateException.class, () -> JSONFilterInfoLoader.loadFilterList(spec(alpha, "")));
        // a link from an image the spec does not declare
        assertThrows(RuntimeException.class,
                () -> JSONFilterInfoLoader.loadFilterList(spec("", ",[\"img\",\"a\",\"texBlend\"]")));
    }
}
