// Stands in for the Titanium SDK annotations org.appcelerator.kroll.annotations.Kroll (markers for the
// JavaScript binding generator; nothing reads them here).
package org.appcelerator.kroll.annotations;

public @interface Kroll {
	@interface argument {
		boolean optional() default false;
	}

	@interface getProperty {
	}

	@interface method {
	}

	@interface module {
		String name() default "";

		String id() default "";
	}

	@interface proxy {
		Class<?> creatableInModule() default Object.class;

		String[] propertyAccessors() default {};
	}

	@interface setProperty {
		boolean retain() default true;
	}
}
