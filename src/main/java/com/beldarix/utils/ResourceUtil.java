/*
 * Resolves resource IDs by type and name at runtime and reads styleable arrays and indices by
 * reflection on the generated R classes of the context's package. Every typed getter funnels into
 * getResId with its resource type string. Lookups that find nothing give 0 for IDs and indices, or
 * null for styleable arrays, instead of throwing.
 */
package com.beldarix.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Field;

public class ResourceUtil {

	// 资源以及控件ID
	private static int getResId(Context context, String type, String name) {
		Resources resources = context.getResources();
		int id = 0;
		try {
			// getIdentifier returns 0 when no resource matches. The catch only covers an exception
			// from the lookup itself, so both paths give 0, and callers must treat 0 as not found.
			id = resources.getIdentifier(name, type, context.getPackageName());
		} catch (Exception e) {
			Log.e("TwAndroid", "Can not find the resource :" + name);
		}
		return id;
	}

	public static int getAttrId(Context context, String name) {
		return getResId(context, "attr", name);
	}

	public static int getStringId(Context context, String name) {
		return getResId(context, "string", name);
	}

	public static int getIntegerId(Context context, String name) {
		return getResId(context, "integer", name);
	}

	public static int getAnimId(Context context, String name) {
		return getResId(context, "anim", name);
	}

	public static int getDrawableId(Context context, String name) {
		return getResId(context, "drawable", name);
	}

	public static int getLayoutId(Context context, String name) {
		return getResId(context, "layout", name);
	}

	public static int getIdResId(Context context, String name) {
		return getResId(context, "id", name);
	}

	// getId is the same lookup; callers in many files use this name
	public static int getId(Context context, String name) {
		return getIdResId(context, name);
	}

	public static int getColorId(Context context, String name) {
		return getResId(context, "color", name);
	}

	public static int getBoolId(Context context, String name) {
		return getResId(context, "bool", name);
	}
	
	public static int getDimenId(Context context, String name) {
		return getResId(context, "dimen", name);
	}
	
	public static int getStyleId(Context context, String name) {
		return getResId(context, "style", name);
	}

	@SuppressWarnings("rawtypes")
	public static int[] getStyleableArray(Context context, String name) {
		try {
			// Loads the nested R$styleable class by its binary name under the context's package,
			// so this works only when R was generated in that package. Any failure, including a
			// missing class, is printed and ends in the null below.
			Class styleable = Class.forName(context.getPackageName() + ".R$styleable");
			Field[] fields = styleable.getFields();
			for (Field f : fields) {
				if (f.getName().equals(name)) {
					// Styleable attribute sets are static int[] fields, so get(null) reads them
					// without an instance.
					return (int[]) f.get(null);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	public static int getStyleableId(Context context, String componentName, String attrName) {
		String packageName = context.getPackageName();
		String r = packageName + ".R";
		// Joins component and attribute with an underscore; for example, component TitleBar and
		// attribute textSize give TitleBar_textSize, the form the index constant is generated
		// under.
		String name = componentName + "_" + attrName;
		try {
			Class style = Class.forName(r);
			// Walks R's nested classes by simple name instead of loading R$styleable directly as
			// getStyleableArray does; both reach the same class.
			Class[] classes = style.getClasses();
			for (Class cls : classes) {
				if (cls.getSimpleName().equals("styleable")) {
					for (Field f : cls.getFields()) {
						if (f.getName().equals(name)) {
							// Unboxes the static int index. The method returns 0 when no field
							// matches or when reflection fails.
							return (Integer) f.get(null);
						}
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return 0;
	}
}
