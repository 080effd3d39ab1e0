/*
 * Fills @Inject fields by reflection. It walks the object's class and then each superclass, and
 * handles every annotated field that is still null. For each one it creates an instance of the
 * field's declared type with its no-argument constructor and injects that instance recursively. It
 * returns a map from class name to the instance created.
 */
package com.tallezo.abstractions.injection;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class Injector {

	public static Map<String, Object> injectFields(Object obj) {

		Map<String, Object> instances = new HashMap<>();

		Class<?> clazz = obj.getClass();

		while (clazz != null) {

			Field[] fields = clazz.getDeclaredFields();

			for (Field field : fields) {

				Inject inject = field.getAnnotation(Inject.class);
				if (inject != null) {
					field.setAccessible(true);
					Object childObject;
					try {
						// Fields that already hold a value are left untouched and add nothing to
						// the map.
						if (field.get(obj) == null) {
							Class<?> childClass = field.getType();
							String key = childClass.getName();
							// The map only covers this call's own fields. The recursive call
							// builds its own map, so instances created deeper down are neither
							// shared with nor returned to this caller.
							if (instances.containsKey(key)) {
								childObject = instances.get(key);
							} else {

								childObject = childClass.newInstance();
								instances.put(key, childObject);
								injectFields(childObject);
							}
							field.set(obj, childObject);
						}
					} catch (Exception e) {
						// Any reflective failure is wrapped and rethrown, so one bad field aborts
						// construction of the whole object.
						throw new RuntimeException("Erro grave ao injetar " + field.getName() + " da classe "
								+ clazz.getName(), e);
					}

				}
			}
			clazz = clazz.getSuperclass();
		}

		return instances;
	}

}
