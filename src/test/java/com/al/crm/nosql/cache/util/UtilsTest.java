/*
 * Checks Utils: dir names rebuilt with slashes and joined, CacheObject JSON read back as its
 * object, a missing properties file, and paging with getSubList.
 */
package com.al.crm.nosql.cache.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.al.crm.nosql.cache.CacheObject;
import com.al.crm.nosql.cache.TestBean;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UtilsTest {

    /**
     * Wraps obj with a class name in a CacheObject and writes it as JSON, the form the readers
     * below take back.
     */
    private static String cacheObjectText(String clz, Object obj) {
        CacheObject co = new CacheObject();
        co.setClz(clz);
        co.setObj(obj);
        return Utils.getJsonConverter().toJson(co);
    }

    @Test
    public void dirsAreRebuiltAndJoined() {
        // A top dir gets a slash at both ends whether or not it had them; a sub dir loses its
        // leading slash and ends with one, so the two join without a double slash.
        assertEquals("/QRY_RES/", Utils.checkAndRebuildTopDir("QRY_RES"));
        assertEquals("/QRY_RES/", Utils.checkAndRebuildTopDir("/QRY_RES/"));
        assertEquals("CNT/", Utils.checkAndRebuildSubDir("/CNT"));
        assertEquals("/QRY_RES/CNT/", Utils.contractDir("/QRY_RES/", "CNT/"));
    }

    @Test
    public void cacheObjectTextComesBackAsItsObject() throws Exception {
        TestBean bean = new TestBean("a", 1);
        // The class name in the wrapper lets getObjFromJson rebuild a TestBean without being told
        // the type.
        assertEquals(bean, Utils.getObjFromJson(cacheObjectText(TestBean.class.getName(), bean)));
        assertEquals(bean, Utils.getObjFromStr(cacheObjectText(TestBean.class.getName(), bean), TestBean.class));

        List<TestBean> beans = Arrays.asList(bean, new TestBean("b", 2));
        // Each element of a list comes back as the named class, so the list equals beans.
        assertEquals(beans, Utils.getObjFromJson(cacheObjectText(TestBean.class.getName(), beans)));
        // The class name "null" with an empty list gives an empty list.
        assertEquals(Collections.emptyList(), Utils.getObjFromJson(cacheObjectText("null", new ArrayList<Object>())));

        // Text with no wrapper comes back as plain maps and lists.
        Object plain = Utils.getObjFromJson("{\"a\":[1]}");
        assertTrue(plain instanceof Map && ((Map<?, ?>) plain).get("a") instanceof List);
        assertEquals(Long.valueOf(42), Utils.getObjFromStr("42", Long.class));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileIsNotFound() throws Exception {
        Utils.getProperties(getClass(), "no-such-file.properties");
    }

    @Test
    public void subListPagesAndIsEmptyPastTheEnd() {
        List<Integer> list = Arrays.asList(1, 2, 3);
        // From index 1 the page stops at the end of the list; starting at the size gives an empty
        // list.
        assertEquals(Arrays.asList(2, 3), Utils.getSubList(list, 1, 5));
        assertEquals(Collections.emptyList(), Utils.getSubList(list, 3, 1));
    }
}
