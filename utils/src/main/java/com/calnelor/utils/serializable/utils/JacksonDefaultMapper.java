package com.calnelor.utils.serializable.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 默认的 Jackson 映射器
 */
public class JacksonDefaultMapper {

    /**
     * Shared by every caller, so changing its configuration changes serialization everywhere it is
     * used.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JacksonDefaultMapper() {
    }
}
