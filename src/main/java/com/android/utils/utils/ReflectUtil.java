/*
 * Helpers that find and call methods by name through Java reflection, plus a lookup of
 * com.android.internal.R resource ids by field name. getMethod walks up the class hierarchy, and
 * the invoke methods build on it, make the method accessible and wrap any failure in a
 * RuntimeException. ResourceType gives the int codes that getInternalResource switches on.
 */
package com.android.utils.utils;

import android.util.Log;

import com.android.internal.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {
    /**
     * Tries declared methods of any visibility on this class, then public methods including
     * inherited ones, then repeats both on the superclass. It returns null once a class with no
     * superclass (Object or an interface) has no match. Parameter types must match exactly; for
     * example, int.class will not match an Integer parameter.
     */
    public static Method getMethod(Class clazz, String method, Class[] args)
            throws Exception {
        Method result = null;
        try {
            result = clazz.getDeclaredMethod(method, args);
        } catch (NoSuchMethodException e) {
            try {
                result = clazz.getMethod(method, args);
            } catch (NoSuchMethodException ex) {
                if (clazz.getSuperclass() == null) {
                    return result;
                } else {
                    result = getMethod(clazz.getSuperclass(), method, args);
                }
            }
        }
        return result;
    }

    public static Object invoke(Object obj, String method, Class[] args,
            Object[] values) {
        try {
            Method md = getMethod(obj.getClass(), method, args);
            // Lets private and protected methods be called. If no method was found, md is null and
            // the resulting NullPointerException is wrapped like any other failure.
            md.setAccessible(true);

            return md.invoke(obj, values);
        } catch (Exception e) {
            // Exceptions thrown by the target itself arrive as InvocationTargetException and are
            // wrapped here too.
            throw new RuntimeException(e);
        }
    }

    public static Object invoke(Object obj, String method, Class[] args) {
        return invoke(obj, method, args, new Object[] {});
    }

    public static Object invoke(Object obj, String method) {
        return invoke(obj, method, new Class[] {}, new Object[] {});
    }
    
    public static Object invokeStatic(Class obj, String method, Class[] args,Object[] object) {
        try {
            Method md = getMethod(obj, method, args);
            md.setAccessible(true);
            // The receiver is null, so the target must be static; an instance method makes invoke
            // throw, and that is wrapped below.
            return md.invoke(null, object);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls invoke twice, once with one String argument and once with none.
     */
    public static void main(String[] args) {
        invoke(new B(), "printlnA", new Class[] { String.class },
                new Object[] { "test" });
        invoke(new B(), "printlnB");
    }
    
    /**
     * Reads a public static int field of the matching nested R class by name; for static fields,
     * Field.getInt ignores the instance passed in. It returns -1 when the name is unknown or when
     * the type has no case here, which includes TYPE_ATTR.
     */
    public static final int getInternalResource(int resourceType,String resourceName){
    	int resourceID = -1;
    	Field field = null;
    	try{
	    	switch(resourceType){
	    		case ResourceType.TYPE_ANIM:
	    			field= R.anim.class.getField(resourceName);
	    			resourceID = field.getInt(new R.anim());
	    			break;
				case ResourceType.TYPE_ARRAY:
					field = R.array.class.getField(resourceName);
					resourceID = field.getInt(new R.array());
					break;
				case ResourceType.TYPE_BOOL:
					field = R.bool.class.getField(resourceName);
					resourceID = field.getInt(new R.bool());
					break;
				case ResourceType.TYPE_COLOR:
					field = R.color.class.getField(resourceName);
					resourceID = field.getInt(new R.color());
					break;
				case ResourceType.TYPE_DIMEN:
					field = R.dimen.class.getField(resourceName);
					resourceID = field.getInt(new R.dimen());
					break;
				case ResourceType.TYPE_DRAWABLE:
					field = R.drawable.class.getField(resourceName);
					resourceID = field.getInt(new R.drawable());
					break;
				case ResourceType.TYPE_ID:
					field = R.id.class.getField(resourceName);
					resourceID = field.getInt(new R.id());
					break;
				case ResourceType.TYPE_LAYOUT:
					field = R.layout.class.getField(resourceName);
					resourceID = field.getInt(new R.layout());
					break;
				case ResourceType.TYPE_STRING:
					field = R.string.class.getField(resourceName);
					resourceID = field.getInt(new R.string());
					break;
				case ResourceType.TYPE_STYLE:
					field = R.style.class.getField(resourceName);
					resourceID =  field.getInt(new R.style());
					break;
	    	}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	Log.d("","Resource ID = "+resourceID);
    	return resourceID;
    }
    
    /**
     * Type codes accepted by getInternalResource; the values are only switch keys and have no
     * meaning to Android.
     */
    public static interface ResourceType{
    	public static final int TYPE_ID = 0;
    	public static final int TYPE_LAYOUT = 1;
    	public static final int TYPE_DRAWABLE =2;
    	public static final int TYPE_STRING = 3;
    	public static final int TYPE_ANIM = 4;
    	public static final int TYPE_STYLE = 5;
    	public static final int TYPE_ARRAY = 6;
    	public static final int TYPE_ATTR = 7;
    	public static final int TYPE_BOOL = 8;
    	public static final int TYPE_DIMEN = 9;
    	public static final int TYPE_COLOR = 10;
    }
}
