package com.renriza.mobilesdk;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflective diff that returns an object of the same class with only the changed fields set,
 * walking superclasses up to java.lang.Object so inherited fields are compared too. Every level
 * that records a change calls newInstance(), so the compared classes and any list or array element
 * types need an accessible no-argument constructor.
 */
@SuppressWarnings({"ConstantConditions", "unchecked"})
class ObjectDiffer extends ComparisonHelper {

    public static final String TAG = "i";

    /**
     * Compares two objects and returns the difference between them. The main supported containers are generic objects,
     * list and array. If a new node is null, the difference is considered null
     * @param oldNode The old/previous data/state object
     * @param newNode The new/current data/state object
     * @return Null if there is no difference between the two objects or if the types don't match, or newNode if the
     * old node is null. Otherwise a difference will be returned containing only the nodes/elements that are unique to newNode
     */
    static Object difference(Object oldNode, Object newNode) {
        // Created only when the first difference is found, so a null result means "no difference".
        Object diffObj = null;

        // Nothing to compare here
        if (newNode == null)
            return null;

        // old node is null, treat new as diff
        if (oldNode == null)
            return newNode;

        // Types don't match
        // i.e. workflow is StringList and primitive is String)
        try {
            // Classes must match exactly, so a subclass compared with its superclass gives null.
            // oClass is later moved up the hierarchy while nClass stays put.
            Class oClass = oldNode.getClass();
            Class nClass = newNode.getClass();
            if (!oClass.equals(nClass))
                return null;

            // Compare simple types
            if (isSimpleType(oClass)) {
                // Simple types are returned whole when unequal, never broken into fields.
                if (!newNode.equals(oldNode))
                    return newNode;
                return null;
            }

            // Recursively travers the object hierarchy to and inspect fields
            while (!oClass.getName().equals("java.lang.Object")) {
                // Get all fields of the class
                Field[] allFields = oClass.getDeclaredFields();

                // Iterate over all fields
                for (Field field : allFields) {
                    // Static fields belong to the class rather than the instance, so they carry no
                    // per-object state to compare.
                    if (isExcludedField(oClass, field))
                        continue;
                    if ((field.getModifiers() & Modifier.STATIC) > 0)
                        continue;
                    // Final fields are skipped, so in a diff object they keep whatever the
                    // no-argument constructor gave them.
                    if ((field.getModifiers() & Modifier.FINAL) > 0)
                        continue;

                    // Required so that private fields can be read from both nodes and written to
                    // the diff object.
                    field.setAccessible(true);

                    // Array type handling
                    if (field.getType().isArray()) {
                        // A primitive array such as int[] fails this cast, and the catch below
                        // then returns the whole newNode.
                        Object[] oArray = (Object[]) field.get(oldNode);
                        Object[] nArray = (Object[]) field.get(newNode);

                        // If the old node does not have any elements, or is null, then we can simply replace it my the newNode
                        if (((oArray == null) || (oArray.length == 0)) && (nArray != null)) {
                            // A null old array takes the new one as is, even when it is empty. Old
                            // and new both empty records nothing.
                            if ((oArray == null) || (nArray.length > 0)) {
                                if (diffObj == null)
                                    diffObj = nClass.newInstance();
                                field.set(diffObj, nArray);
                            }
                            continue;
                        }
                        // Ignore if either node is null
                        if ((oArray == null) || (nArray == null))
                            continue;

                        // If the container is of simple types such as string or int
                        Class arrayType = oArray[0].getClass();
                        // Arrays of simple elements are compared as a whole and replaced entirely
                        // when they differ. The element type comes from the first old element,
                        // which exists here because the old array is non-empty.
                        if (isSimpleType(arrayType)) {
                            // We assume a change if the length does not match or values are different
                            if (!arraysEqual(oArray, nArray)) {
                                if (diffObj == null)
                                    diffObj = nClass.newInstance();
                                field.set(diffObj, nArray);
                            }
                            continue;
                        }

                        // The container is either an object, list or array
                        boolean diffNeeded = false;
                        // Positional diff: index i of the result lines up with index i of the new
                        // array.
                        List<Object> arrayList = new ArrayList<>();
                        // Iterating over each element of the array, however note that the new array is what's being
                        // iterated by against the old
                        for (int i = 0; i < nArray.length; i++) {
                            // If we have a new element then we need to return the difference
                            if (oArray.length <= i) {
                                // Elements beyond the old length are new, so they go in whole
                                // rather than as a diff.
                                arrayList.add(nArray[i]);
                                diffNeeded = true;
                            }
                            else {
                                // Compare the two objects and extract the difference
                                Object difference = difference(oArray[i], nArray[i]);
                                // If there's no difference then we don't need to return the entire object
                                if (difference == null) {
                                    // An unchanged element becomes a blank instance so later
                                    // positions stay aligned. For example, old [A, B] and new [A,
                                    // B2] give [blank, diff(B, B2)].
                                    arrayList.add(arrayType.newInstance());
                                }
                                else {
                                    arrayList.add(difference);
                                    diffNeeded = true;
                                }
                            }
                        }
                        // If the length of the new node is zero, then clear out the old
                        if ((nArray.length == 0) || (nArray.length < oArray.length))
                            diffNeeded = true;

                        // If we have a difference need then create an array
                        if (diffNeeded) {
                            // A shorter new array also counts as a change. For example, old of
                            // length 3 and new of length 2 with no element changes writes [blank,
                            // blank], so the length itself carries the removal.
                            if (diffObj == null)
                                diffObj = nClass.newInstance();

                            // Create a new typed array
                            Object newArray = Array.newInstance(arrayType, arrayList.size());
                            // Iterate over the list and assign each element of the array
                            for (int i = 0; i < arrayList.size(); i++)
                                Array.set(newArray, i, arrayList.get(i));
                            // The array is built with Array.newInstance from the old element type,
                            // so its runtime type is not Object[] and field.set can store it in a
                            // typed array field.
                            field.set(diffObj, newArray);
                        }
                    }
                    // List type handling
                    else if (java.util.List.class.isAssignableFrom(field.getType())) {
                        List oList = (List) field.get(oldNode);
                        List nList = (List) field.get(newNode);

                        // If the old node does not have any elements, or is null, then we can simply replace it my the newNode
                        if (((oList == null) || (oList.size() == 0)) && (nList != null)) {
                            // Same rule as for arrays: a null old list takes the new list even
                            // when it is empty.
                            if ((oList == null) || (nList.size() > 0)) {
                                if (diffObj == null)
                                    diffObj = nClass.newInstance();
                                field.set(diffObj, nList);
                            }
                            continue;
                        }
                        // Ignore if either node is null
                        if ((oList == null) || (nList == null))
                            continue;

                        // If the container is of simple types such as string or int
                        Class listType = oList.get(0).getClass();
                        // Lists of simple elements are replaced whole when listsEqual reports a
                        // difference.
                        if (isSimpleType(listType)) {
                            // We assume a change if the length does not match or values are different
                            if (!listsEqual(oList, nList)) {
                                if (diffObj == null)
                                    diffObj = nClass.newInstance();
                                field.set(diffObj, nList);
                            }
                            continue;
                        }

                        // The container is either an object, list or array
                        boolean diffNeeded = false;
                        List<Object> arrayList = new ArrayList<>();
                        // Iterating over each element of the list, however note that the new list is what's being
                        // iterated by against the old
                        for (int i = 0; i < nList.size(); i++) {
                            // If we have a new element then we need to return the difference
                            if (oList.size() <= i) {
                                arrayList.add(nList.get(i));
                                diffNeeded = true;
                            }
                            else {
                                // Compare the two objects and extract the difference
                                Object difference = difference(oList.get(i), nList.get(i));
                                // If there's no difference then we don't need to return the entire object
                                if (difference == null) {
                                    // Blank placeholder for an unchanged element, keeping the
                                    // indexes of the diff list aligned with the new list.
                                    arrayList.add(listType.newInstance());
                                }
                                else {
                                    arrayList.add(difference);
                                    diffNeeded = true;
                                }
                            }
                        }
                        // If the length of the new node is zero, then clear out the old
                        if ((nList.size() == 0) || (nList.size() < oList.size()))
                            diffNeeded = true;

                        // If we have a difference need then create a list
                        if (diffNeeded) {
                            // The diff list is an ArrayList whatever List implementation the field
                            // originally held.
                            if (diffObj == null)
                                diffObj = nClass.newInstance();

                            // Assign the list to the field
                            field.set(diffObj, arrayList);
                        }
                    }
                    // Check if it's a simple field type
                    else if (isSimpleType(field.getType())) {
                        // Primitive fields arrive boxed, so an unchanged primitive stays at its
                        // default value in the diff object.
                        Object nValue = field.get(newNode);
                        Object oValue = field.get(oldNode);

                        // Skip if both are null or the values match
                        if ((nValue == null) && (oValue == null))
                            continue;
                        if ((nValue != null) && nValue.equals(oValue))
                            continue;

                        // A value cleared to null still creates diffObj, so the caller sees a
                        // difference even though this field reads null in it.
                        if (diffObj == null)
                            diffObj = nClass.newInstance();
                        field.set(diffObj, nValue);
                    }
                    // Enum field type handling
                    else if (field.getType().isEnum()) {
                        Object nValue = field.get(newNode);
                        Object oValue = field.get(oldNode);

                        // Skip if both are null or the values match
                        if ((nValue == null) && (oValue == null))
                            continue;
                        if ((nValue != null) && nValue.equals(oValue))
                            continue;

                        if (diffObj == null)
                            diffObj = nClass.newInstance();
                        field.set(diffObj, nValue);
                    }
                    // Otherwise assume it's an object and attempt to extract data
                    else {
                        // When the new value is null and the old one is not, nothing is recorded,
                        // so clearing a nested object does not appear in the diff.
                        Object oValue = field.get(oldNode);
                        Object nValue = field.get(newNode);

                        // Both cannot be null
                        if ((nValue == null) && (oValue == null))
                            continue;

                        // Recursively find the difference between the old and new values
                        if (nValue != null) {
                            // Recurses with the same rules; a null old value makes the whole new
                            // value the difference.
                            Object difference = difference(oValue, nValue);
                            if (difference != null) {
                                if (diffObj == null)
                                    diffObj = nClass.newInstance();
                                field.set(diffObj, difference);
                            }
                        }
                    }
                }

                // Advance to the super class
                oClass = oClass.getSuperclass();
            }

            // If the difference's class carries the @RuntimeMarkerAnnotation annotation
            if ((diffObj != null) && (diffObj.getClass().isAnnotationPresent(RuntimeMarkerAnnotation.class))) {
                //return new node instead
                return newNode;
            }
        }
        catch (Exception e) {
            // Any reflection failure, such as a missing no-argument constructor or a failed cast,
            // falls back to the full newNode.
            e.printStackTrace();
            return newNode;
        }

        // Null here means nothing differed. A diff whose class carries RuntimeMarkerAnnotation has
        // already been swapped for the whole newNode above.
        return diffObj;
    }

}
