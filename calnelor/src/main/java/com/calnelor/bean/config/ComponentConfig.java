/*
 * Builds the supplier map that the rest of the service reads: the entries of SupplierConstantEnum
 * first, then the entries of an optional classpath properties file laid over them. When the file
 * is absent, the enum's entries are returned unchanged in a new map.
 */
package com.calnelor.bean.config;

import com.calnelor.bean.enums.SupplierConstantEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 组件配置：合并任务调度中心字典中的供应商。
 */
public class ComponentConfig {

    /**
     * 任务调度中心的供应商字典(key=名称, UTF-8)
     */
    private static final String SUPPLIER_DICTIONARY = "supplier-dictionary.properties";

    /**
     * 枚举中的供应商，字典中的供应商覆盖其上
     */
    public Map<String, String> getMergeSupplierMap() {
        // LinkedHashMap keeps the enum's order for its keys; keys that only the dictionary has are
        // appended after them, in no set order.
        Map<String, String> merged = new LinkedHashMap<>(SupplierConstantEnum.getMap());
        Properties dictionary = new Properties();
        InputStream in = ComponentConfig.class.getClassLoader().getResourceAsStream(SUPPLIER_DICTIONARY);
        if (in != null) {
            // A UTF-8 Reader is used because Properties.load on a raw stream assumes ISO-8859-1
            // and would garble non-Latin names; closing the reader also closes the stream.
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                dictionary.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        dictionary.stringPropertyNames().forEach(key -> merged.put(key, dictionary.getProperty(key)));
        return merged;
    }
}
