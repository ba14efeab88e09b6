/*
 * Checks by reflection that the library's raw resource class has exactly six fields, and that each
 * one holds the same int as the same-named field in the app's R.raw, using the field name as the
 * failure message.
 */
package com.elmevel.tendsecure;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

public class LibraryResourceIdsTest {

    @Test
    public void mobileCoreLibraryRawIdsMatchTheGeneratedOnes() throws Exception {
        Field[] fields = com.renriza.mobilecorelibrary.R.raw.class.getFields();
        assertEquals(6, fields.length);
        for (Field field : fields) {
            assertEquals(field.getName(), field.getInt(null), R.raw.class.getField(field.getName()).getInt(null));
        }
    }
}
