package com.brivolor.io;

import com.brivolor.exception.DataResourceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Java serialization helpers and calling methods by reflection.
 */
public final class SerialUtility
{
	private SerialUtility()
	{
	}

	/**
	 * @param object The object to serialize.
	 * @return The serialized bytes.
	 * @throws IOException If the object cannot be serialized.
	 */
	public static final byte[] serialize(Serializable object)
		throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(object);
		oos.close();
		return bos.toByteArray();
	}

	/**
	 * @param bytes Serialized bytes.
	 * @return The object.
	 * @throws IOException If the bytes are not a serialized object.
	 * @throws ClassNotFoundException If the object's class is not found.
	 */
	public static final Serializable deserialize(byte[] bytes)
		throws IOException, ClassNotFoundException
	{
		return deserialize(bytes, null);
	}

	/**
	 * @param bytes Serialized bytes.
	 * @param classes An ObjectInputFilter pattern of the classes the bytes may hold, or null for any.
	 * @return The object.
	 * @throws IOException If the bytes are not a serialized object, or hold a class the pattern rejects.
	 * @throws ClassNotFoundException If the object's class is not found.
	 */
	public static final Serializable deserialize(byte[] bytes, String classes)
		throws IOException, ClassNotFoundException
	{
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
		if (classes != null)
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(classes));
		try
		{
			return (Serializable)ois.readObject();
		}
		finally
		{
			ois.close();
		}
	}

	/**
	 * Makes a deep copy by serializing and deserializing.
	 * @param object The object to copy.
	 * @return The copy.
	 * @throws IOException If the object cannot be serialized or rebuilt.
	 */
	public static final Serializable copy(Serializable object)
		throws IOException
	{
		try
		{
			return deserialize(serialize(object));
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Replaces every occurrence of a text with another.
	 * @param s The text.
	 * @param find The text to find.
	 * @param replacement The text to put in its place.
	 * @return The new text.
	 */
	public static final String replaceAll(String s, String find, String replacement)
	{
		if (s == null || find == null || find.length() == 0)
			return s;
		return s.replace(find, replacement);
	}

	/**
	 * Calls the public method of the given name whose parameters accept the arguments.
	 * @param target The object whose method is called.
	 * @param methodName The method name.
	 * @param args The arguments (null for none).
	 * @return The method's result.
	 * @throws DataResourceException If no such method exists, or it fails (its DataResourceException is passed on).
	 */
	public static final Object callUsingReflection(Object target, String methodName, Serializable[] args)
		throws DataResourceException
	{
		if (args == null)
			args = new Serializable[0];
		Method[] methods = target.getClass().getMethods();
		for (int i = 0; i < methods.length; i++)
		{
			Method m = methods[i];
			if (!m.getName().equals(methodName) || m.getParameterCount() != args.length)
				continue;
			Class<?>[] types = m.getParameterTypes();
			boolean fits = true;
			for (int j = 0; j < types.length && fits; j++)
			{
				if (args[j] == null)
					fits = !types[j].isPrimitive();
				else
					fits = wrap(types[j]).isInstance(args[j]);
			}
			if (fits)
				return callUsingReflection(target, m, args);
		}
		throw new DataResourceException("The method '" + methodName + "' with " + args.length
			+ " matching parameters does not exist in " + target.getClass().getName() + ".");
	}

	/**
	 * Calls the method on the target (a Class or null for a static method).
	 * @param target The object whose method is called.
	 * @param method The method.
	 * @param args The arguments (null for none).
	 * @return The method's result.
	 * @throws DataResourceException If the call fails (a DataResourceException thrown by the method is passed on).
	 */
	public static final Object callUsingReflection(Object target, Method method, Object[] args)
		throws DataResourceException
	{
		try
		{
			return method.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			Throwable t = e.getCause();
			if (t instanceof DataResourceException)
				throw (DataResourceException)t;
			if (t instanceof Error)
				throw (Error)t;
			throw new DataResourceException(String.valueOf(t), t);
		}
		catch (IllegalAccessException e)
		{
			throw new DataResourceException(e.getMessage(), e);
		}
	}

	private static Class<?> wrap(Class<?> c)
	{
		if (!c.isPrimitive())
			return c;
		if (c == Integer.TYPE) return Integer.class;
		if (c == Long.TYPE) return Long.class;
		if (c == Boolean.TYPE) return Boolean.class;
		if (c == Byte.TYPE) return Byte.class;
		if (c == Short.TYPE) return Short.class;
		if (c == Character.TYPE) return Character.class;
		if (c == Float.TYPE) return Float.class;
		return Double.class;
	}
}
