/*
 * Holds one field of a multipart body: its name, whether it is a file, and its value built up line
 * by line.
 */
package com.jalrolix.request.filter;

public class MultipartReq {
    private String fieldName;
    private String fieldValue = "";
    private boolean isFile;

    public MultipartReq() {
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public boolean isFile() {
        return isFile;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void addFieldValue(String fieldValue) {
        // Lines join with CRLF, so adding "a" then "b" gives "a\r\nb"; while the value is still
        // empty, the next line replaces it.
        if (this.fieldValue.isEmpty()) {
            this.fieldValue = fieldValue;
        } else {
            this.fieldValue += "\r\n" + fieldValue;
        }
    }

    public void setIsFile(boolean isFile) {
        this.isFile = isFile;
    }
}
