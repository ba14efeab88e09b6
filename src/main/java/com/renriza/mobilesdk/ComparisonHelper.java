/*
 * Static reflection helpers for comparing values: isExcludedField decides which fields to skip,
 * and isSimpleType decides which types count as plain values rather than objects to walk into.
 * listsEqual and arraysEqual do deep equality. They recurse into nested lists and arrays and use
 * equals for every other element. ObjectMerger extends this class and calls isSimpleType to choose
 * between replacing a value and merging it.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

abstract class ComparisonHelper {

    protected static boolean isExcludedField(Class<? extends Object> clazz, Field field){
        String fieldName = field.getName();
        boolean hasExposeAnnotation = field.isAnnotationPresent(Expose.class);
        if(!hasExposeAnnotation) return true;
        else if(fieldName.equals("Class")) return true;
        else if(fieldName.toLowerCase().startsWith("_ebean")) return true;
        return false;
    }

    protected static boolean isSimpleType(Class<? extends Object> targetClass){
        // Any class in a java.* package counts as simple, including String and collection classes.
        // The later checks add Number and Date subclasses outside java.*, and primitives, since
        // int.class.getName() is "int".
        if(targetClass.getName().startsWith("java.")) {
            return true;
        }else if(Number.class.isAssignableFrom(targetClass)){
            return true;
        }else if(Date.class.isAssignableFrom(targetClass)){
            return true;
        }else if(targetClass.isPrimitive()){
            return true;
        }
        return false;
    }

    protected static <T> boolean listsEqual(List<T> l1, List<T> l2) {

        // Two null lists are equal, but a null and a non-null list are not.
        if(l1 == null && l2 == null) return true;
        else if(l1 == null || l2 == null) return false;

        if(l1.size() != l2.size()) {
            return false;
        }
        for(int i=0;i<l1.size();i++) {
            T i1 = l1.get(i);
            T i2 = l2.get(i);

            // A null element matches only null. An array element goes to arraysEqual and a List
            // element to listsEqual, to any depth, and those return false if the other side is
            // null. Everything else uses i1.equals(i2).
            if (i1 == null) {
                if (i2 != null) {
                    return false;
                }
            } else if (i1.getClass().isArray()) {
                if(!arraysEqual((Object[]) i1, (Object[]) i2)){
                    return false;
                }
            } else if (List.class.isAssignableFrom(i1.getClass())) {
                if (!listsEqual((List) i1, (List) i2)) {
                    return false;
                }
            } else if (!i1.equals(i2)) {
                return false;
            }


        }
        return true;
    }

    /**
     * Mirrors listsEqual over arrays. For example, {{"a"}, null} equals another {{"a"}, null},
     * because the inner arrays are compared by content rather than by identity.
     */
    protected static <T> boolean arraysEqual(T[] v1, T[] v2) {

        if(v1 == null && v2 == null) return true;
        else if(v1 == null || v2 == null) return false;

        if(v1.length != v2.length) {
            return false;
        }
        for(int i=0;i<v1.length;i++) {
            T i1 = v1[i];
            T i2 = v2[i];

            if (i1 == null) {
                if (i2 != null) {
                    return false;
                }
            } else if (i1.getClass().isArray()) {
                if(!arraysEqual((Object[]) i1, (Object[]) i2)){
                    return false;
                }
            } else if (List.class.isAssignableFrom(i1.getClass())) {
                if (!listsEqual((List) i1, (List) i2)) {
                    return false;
                }
            } else if (!i1.equals(i2)) {
                return false;
            }


        }
        return true;
    }
}
