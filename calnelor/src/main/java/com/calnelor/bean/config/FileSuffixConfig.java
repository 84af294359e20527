package com.calnelor.bean.config;

/**
 * Shared extension constants. Each suffix includes the leading dot, so it can be appended straight
 * to a base name.
 */
public interface FileSuffixConfig {
    String JSON_FILE_SUFFIX = ".json";
    String XLSX_FILE_SUFFIX = ".xlsx";
    String XLS_FILE_SUFFIX = ".xls";
    String ZIP_FILE_SUFFIX = ".zip";
    String HTML_FILE_SUFFIX = ".html";
    String XML_FILE_SUFFIX = ".xml";
    String TXT_FILE_SUFFIX = ".txt";
    String CSV_FILE_SUFFIX = ".csv";
    String PDF_FILE_SUFFIX = ".pdf";
    /**
     * Added to a file's final name while batch rename is on; FileUtil.renFile removes it.
     */
    String TEMP_FILE_SUFFIX = ".dcstmp";

    /**
     * Uppercase type name, not a suffix, so it must not be appended to file names.
     */
    String QUERY_PAGE_TYPE = "HTML";
}
