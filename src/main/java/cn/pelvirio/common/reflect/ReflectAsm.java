package cn.pelvirio.common.reflect;

import com.esotericsoftware.reflectasm.MethodAccess;

/**
 * Calls a class's getters through a generated accessor instead of java.lang.reflect.
 */
public class ReflectAsm {
	private final MethodAccess access;

	public ReflectAsm(Class<?> cls) {
		access = MethodAccess.get(cls);
	}

	/**
	 * Calls the getter of the named field, get plus the name with its first letter in upper case.
	 */
	public Object invokeget(Object obj, String fieldname) {
		return access.invoke(obj, "get" + Character.toUpperCase(fieldname.charAt(0)) + fieldname.substring(1));
	}
}
