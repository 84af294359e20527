/*
 * Checks the static lookups of SupplierConstantEnum and WarnType against fixed keys, indexes and
 * labels, and checks what WarnType.main prints. The supplier merged map must hold every entry of
 * the enum's own map, plus a "demo" entry that the enum map lacks.
 */
package com.calnelor.bean;

import com.calnelor.Stdout;
import com.calnelor.bean.enums.SupplierConstantEnum;
import com.calnelor.bean.message.constant.WarnType;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnumLookupTest {

    @Test
    void supplierLookupsAndTheMergedMap() {
        assertEquals(18, SupplierConstantEnum.getIndexByKey("pepsico"));
        assertEquals("pg", SupplierConstantEnum.getKeyeByIndex(3));
        assertEquals("宝洁", SupplierConstantEnum.geLabelByKey("pg"));
        assertEquals("宝洁", SupplierConstantEnum.geLabelByParam("pg"));
        // An empty key yields null rather than an exception.
        assertNull(SupplierConstantEnum.geLabelByKey(""));
        // An index that matches no constant falls back to the catch-all label.
        assertEquals("其他", SupplierConstantEnum.getLabelBy_Index(65536));
        assertTrue(SupplierConstantEnum.isExistLabel(47));
        assertFalse(SupplierConstantEnum.isExistLabel(45));
        // An unknown key throws NullPointerException, so callers must know that a key exists
        // before asking for its index.
        assertThrows(NullPointerException.class, () -> SupplierConstantEnum.getIndexByKey("unknown"));

        Map<String, String> merged = SupplierConstantEnum.getMergeSupplierMap();
        assertTrue(merged.entrySet().containsAll(SupplierConstantEnum.getMap().entrySet()));
        assertEquals("演示项目", merged.get("demo"));
        assertFalse(SupplierConstantEnum.getMap().containsKey("demo"));
    }

    @Test
    void warnTypeLookupsAndMain() {
        assertEquals("密码错误", WarnType.getLabelByIndex(10303));
        assertTrue(WarnType.isExistLabel(10600));
        assertFalse(WarnType.isExistLabel(1));
        // The text that Stdout.of returns for the main run is one stretch of comma-terminated
        // index:label pairs, running from 10200 first to 10600 last.
        String out = Stdout.of(() -> WarnType.main(new String[0]));
        assertTrue(out.startsWith("10200:请求超时,10201:网络不通,"));
        assertTrue(out.endsWith("10600:其它,"));
    }
}
