/*
 * Describes one part of a multipart form: DataKind says whether the part is a file or a text
 * field, and the part carries a field name plus a string value or a File. Nothing ties the
 * filled-in members to the kind.
 */
package com.renriza.mobilesdk;

import java.io.File;

public class MultipartFormData {
    enum DataKind {
        File, Field
    }

    private DataKind dataType;
    private String fieldName;
    private String fieldValue;
    private File fieldFile;

    /**
     * Only the kind is set here; the name, value and file stay null until their setters are
     * called.
     */
    public MultipartFormData(DataKind type) {
        dataType = type;
    }

    public DataKind getDataType() {
        return dataType;
    }
    public void setDataType(DataKind type) {
        dataType = type;
    }

    public String getFieldName() {
        return fieldName;
    }
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldVale() {
        return fieldValue;
    }
    public void setFieldVale(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public File getFieldFile() {
        return fieldFile;
    }
    public void setFieldFile(File fieldFile) {
        this.fieldFile = fieldFile;
    }
}
