package com.renriza.mobilesdk;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Copies non-null values from an overlay object onto a base object in place, field by field across
 * the whole class hierarchy.
 */
class ObjectMerger extends ComparisonHelper {

	/**
	 * Lists are merged by key by default.
	 */
	public static void overlay(Object baseObject, Object overlayObject) {
		ObjectMerger.overlay(baseObject, overlayObject, false);
	}

	public static void overlay(Object baseObject, Object overlayObject, boolean mergeListsByIndex) {
		
		// null check the object to be used as the overlay (those properties will be overlaid on the base object)
		if(overlayObject == null) return;
		
		// null check the base object that receives the merged properties
		if(baseObject == null) return;
		
		try {
			// walk up the class hierarchy and copy down the fields from the overlay object
			Class<?> clazz = baseObject.getClass();
			// Fields come from the base object's class and every superclass, and each one is read
			// from the overlay. The overlay must therefore be an instance of the base's class, or
			// reflection throws IllegalArgumentException.
			while(!clazz.getName().equals("java.lang.Object")){
				Field[] fields = clazz.getDeclaredFields();
				for(Field field : fields){
					// Unlike isExcludedField, no @Expose is required here, so unannotated fields
					// are merged too.
					if(isExcludedName(clazz, field.getName()))continue;
					// Static and final fields are never written.
					if((field.getModifiers() & Modifier.STATIC) > 0) continue;
					if((field.getModifiers() & Modifier.FINAL) > 0) continue;
					
					field.setAccessible(true);

					// Arrays are replaced whole, never merged element by element. A null overlay
					// array keeps the base array.
					if(field.getType().isArray()){
						Object overlayValue = field.get(overlayObject);
						if(overlayObject != null && overlayValue != null) {
							field.set(baseObject, overlayValue);
						}
					}else if(List.class.isAssignableFrom(field.getType())){
						// we found a list - see if the list exists in our merged object and iterate on it
						List<Object> mergerList = (List<Object>)field.get(baseObject);
						List<Object> overlayList = (List<Object>)field.get(overlayObject);
						// When the base list is null, the base takes the overlay's list reference,
						// and the two objects then share one list instance.
						if(mergerList == null){
							// easy case: the list does not exist in the base - copy over the object reference
							field.set(baseObject, field.get(overlayObject));
						}else{
							// more complicated case: the list exists in both the base object and overlay object - iterate on the lists
							// hand it off to another method because it is too complicated
                            if(mergeListsByIndex){
                                mergeListByIndex(mergerList, overlayList, field.getName(), clazz);
                            }else{
                                mergeListByKey(mergerList, overlayList, field.getName(), clazz);
                            }
							
						}
						
					}else if(isSimpleType(field.getType())){
						// simple type push the primitive value
						Object overlayValue = field.get(overlayObject);
						if(overlayObject != null && overlayValue != null) {
							field.set(baseObject, overlayValue);
						}
					}else{
						// Enums get their own branch because they are not java.* types. A non-null
						// overlay constant replaces the base value.
						if(field.getType().isEnum()){
							Object overlayValue = field.get(overlayObject);
							if(overlayValue != null) {
								field.set(baseObject, overlayValue);
							}
						}else{
							// complex type - need to drill down deeper
							Object mergerObj = field.get(baseObject);
							Object overlayObj = field.get(overlayObject);
							// A missing nested object takes the overlay's reference. An existing
							// one is merged recursively in the same list mode.
							if(mergerObj == null){
								// the complex type does not exist in the base
								field.set(baseObject, field.get(overlayObject));
							}else{
								if(overlayObj != null){
									ObjectMerger.overlay(mergerObj, overlayObj, mergeListsByIndex);
								}
							}
						}

					}
						
				}
				clazz = clazz.getSuperclass();
			}		
		} catch(IllegalAccessException accessException){
			// Reflection access failures are rethrown unchecked.
			throw new RuntimeException(accessException);
		}
	}
	
	protected static boolean isExcludedName(Class<? extends Object> clazz, String fieldName){
		if(fieldName.equals("Class")){
			return true;
		}else if(fieldName.toLowerCase().startsWith("_ebean")){
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> void mergeListByKey(List<T> baseList, List<T> overlayList, String host, Class<?> clazz){
		if (overlayList == null) return;
		if (overlayList.size() == 0) return;

		// if the merger list is 0 - just copy items from the overlay
		if(baseList.size() == 0){
			baseList.addAll(overlayList);
			return;
		}
		try {
			for(T item : overlayList) {
				boolean replaced = false;

				// Only fields declared directly on the item's own class can act as the key.
				// Superclass fields are not searched.
				Field findMarker = item == null ? null : ObjectMerger.findKeyField(item.getClass());

				if (findMarker != null) {

					findMarker.setAccessible(true);
					int index = 0;
					for (index = 0; index < baseList.size(); index++) {
						T oldItem = baseList.get(index);

						// An item matches the first base entry with an equal, non-null key. Simple
						// and enum entries are replaced; other entries are merged in place, always
						// in key mode.
						if (oldItem != null && findMarker.get(item) != null && findMarker.get(item).equals(findMarker.get(oldItem))) {
							if (ObjectMerger.isSimpleType(oldItem.getClass())) {
								baseList.set(index, item);
							} else if (oldItem.getClass().isEnum()) {
								baseList.set(index, item);
							} else {
								ObjectMerger.overlay(oldItem, item);
							}
							replaced = true;
							break;
						}
					}
				}
				try {
					// Unmatched items are appended unless an equal item is already present. A
					// read-only base list only logs the item it could not add.
					if(!replaced){
						if(item != null) {
							if (!baseList.contains(item)) {
								try{
									baseList.add(item);
								}catch(UnsupportedOperationException uoe){
									String currentContents = "";
									for(T itemold : baseList){
										currentContents += itemold.toString() + ",";
									}
									LogUtils.println("Encountered read-only list adding value " + item + " to list with values " + currentContents + " at " + clazz.getName() + "." + host);
								}
							}
						}
					}
				}catch(Exception ex){
					throw new RuntimeException("error adding value " + item + " of type " + item.getClass().getName(), ex);
				}
			}
			return;
		}catch(Exception ex){
			throw new RuntimeException("error in overlayList list with base list " + baseList.getClass().getName() + " " + clazz.getName() + "." + host, ex);
		}
	}

    @SuppressWarnings("unchecked")
    private static <T> void mergeListByIndex(List<T> baseList, List<T> overlayList, String host, Class<?> clazz){
        if (overlayList == null) return;
        if (overlayList.size() == 0) return;

        // if the merger list is 0 - just copy items from the overlay
        if(baseList.size() == 0){
            baseList.addAll(overlayList);
            return;
        }
        try {
            for(int i=0;i<overlayList.size();i++){
                T overlayListItem = overlayList.get(i);

                // Null overlay entries are skipped, so they never clear a base value.
                if(overlayListItem == null) continue;

                if(i < baseList.size()) {

                    // Null, simple and enum base entries are replaced, and others are merged
                    // recursively in index mode. Example: base [a, b] with overlay [null, c, d]
                    // gives [a, c, d].
                    if(baseList.get(i) == null || ObjectMerger.isSimpleType(baseList.get(i).getClass())) {
                        if(overlayList.get(i) != null) {
                            baseList.set(i, overlayList.get(i));
                        }            
                    }else if(baseList.get(i).getClass().isEnum()) {
                        if(overlayList.get(i) != null) {
                            baseList.set(i, overlayList.get(i));
                        }
                    }else {
                        ObjectMerger.overlay(baseList.get(i), overlayList.get(i), true /* mergeListByIndex */);
                    }
                }else{
                    baseList.add(overlayList.get(i));	
                }
            }
            return;
        }catch(Exception ex){
            throw new RuntimeException("error in overlayList list with base list " + baseList.getClass().getName() + " " + clazz.getName() + "." + host, ex);
        }
    }

    /**
     * Returns the first declared field carrying MarkerAnnotation or MergeKey. A null result makes
     * mergeListByKey fall back to the contains check before appending.
     */
    private static Field findKeyField(Class<? extends Object> clazz){
        for(Field field : clazz.getDeclaredFields()){
            if(field.isAnnotationPresent(MarkerAnnotation.class)){
                return field;
            }
            if(field.isAnnotationPresent(MergeKey.class)){
                return field;
            }
        }
        return null;
    }
}
