/*
 * Defines the wire format for remote calls and builds the client proxies. A call is written as
 * four objects in order: the interface class, the method name, the parameter types and the
 * argument array. A return value is written as one object. Both are read back in the same order
 * through ZObjectInputStream, which refuses classes whose names fall outside an allowed pattern.
 * Every failure prints a stack trace and ends in ZRMIException. zGetInterface wraps an
 * InvocationHandler in a JDK dynamic proxy for one interface.
 */
package com.zallavik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.regex.Pattern;

/**
 * 工具类
 * 
 */
public class ZUtil
{
	/**
	 * 参数序列化
	 * 
	 * @param cls
	 *            调用接口类
	 * @param method
	 *            调用方法
	 * @param args
	 *            参数
	 * @return 字节数组
	 * @throws ZRMIException
	 */
	public static byte[] zZRMIParameterSerialize(Class<? extends ZRemote> cls, Method method, Object[] args) throws ZRMIException
	{
		if (cls == null || method == null)
			throw new ZRMIException();
		// A null argument array becomes an empty array, so a no-argument call still passes the
		// receiver's null check on args.
		if (args == null)
			args = new Object[0];

		String methodname = method.getName();
		// The parameter types are sent so that the receiver's getMethod can tell overloads apart.
		Class<?>[] parametertypes = method.getParameterTypes();
		if (methodname == null)
			throw new ZRMIException();

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream oout = null;
		try
		{
			oout = new ObjectOutputStream(bout);
			oout.writeObject(cls);
			oout.writeObject(methodname);
			oout.writeObject(parametertypes);
			oout.writeObject(args);
			return bout.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (oout != null)
					oout.close();
				bout.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached only after an IOException, since the try block otherwise returns.
		throw new ZRMIException();

	}

	/**
	 * 返回值序列化
	 * 
	 * @param obs
	 *            返回值对象
	 * @return 字节数组
	 * @throws ZRMIException
	 */
	public static byte[] zZRMIReturnSerialize(Object obs) throws ZRMIException
	{
		// Null cannot be sent as a return value, so callers must handle null results themselves,
		// as zCallBack does.
		if (obs == null)
			throw new ZRMIException();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream oout = null;
		try
		{
			oout = new ObjectOutputStream(bout);
			oout.writeObject(obs);
			return bout.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (oout != null)
					oout.close();
				bout.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		throw new ZRMIException();
	}

	/**
	 * 参数逆序列化
	 * 
	 * @param data
	 * @return 序列化信息
	 * @throws ZRMIException
	 */
	public static ZInvokeData zZRMIParameterDeserialize(byte[] data) throws ZRMIException
	{
		if (data == null)
			throw new ZRMIException();
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ObjectInputStream ois = null;
		try
		{
			ois = new ZObjectInputStream(bis);
			// Reads in the same order that zZRMIParameterSerialize writes; a stream in another
			// order fails with a ClassCastException, caught below.
			Class<?> cls = (Class<?>) ois.readObject();
			String mname = (String) ois.readObject();
			Class<?>[] parametertypes = (Class<?>[]) ois.readObject();
			Object[] args = (Object[]) ois.readObject();
			// getMethod finds only public methods; a missing method throws NoSuchMethodException,
			// which the general catch turns into ZRMIException.
			Method method = cls.getMethod(mname, parametertypes);
			if (method == null || args == null)
				throw new ZRMIException();
			return new ZInvokeData(cls, method, args);
		}
		catch (OptionalDataException ode)
		{
			ode.printStackTrace();
		}
		catch (ClassNotFoundException cnfe)
		{
			cnfe.printStackTrace();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (ois != null)
					ois.close();
				bis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		throw new ZRMIException();

	}

	/**
	 * 逆序列化返回值数据
	 * 
	 * @param data
	 *            字节数组数据
	 * @return 返回值对象或者异常
	 * @throws ZRMIException
	 */
	public static Object zZRMIReturnDeserialize(byte[] data) throws ZRMIException
	{
		if (data == null)
			throw new ZRMIException();
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ObjectInputStream ois = null;
		try
		{
			ois = new ZObjectInputStream(bis);
			// The result may itself be a ZRMIException sent by the remote side; callers check for
			// that.
			return ois.readObject();
		}
		catch (OptionalDataException ode)
		{
			ode.printStackTrace();
		}
		catch (ClassNotFoundException cnfe)
		{
			cnfe.printStackTrace();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			try
			{
				if (ois != null)
					ois.close();
				bis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		throw new ZRMIException();
	}

	/**
	 * 得到接口的远程引用
	 * 
	 * @param cls
	 *            调用的接口类
	 * @param h
	 *            Invoke对象
	 * @return Object
	 */
	public static Object zGetInterface(Class<?> cls, InvocationHandler h)
	{
		// The proxy uses the interface's own class loader and implements only that one interface.
		ClassLoader clsld = cls.getClassLoader();
		Class<?>[] clss = { cls };
		return Proxy.newProxyInstance(clsld, clss, h);
	}

	/**
	 * Reads only the classes remote calls carry: the app's own, java.lang's and java.util's, File,
	 * Serializable, primitives and arrays of them.
	 */
	static class ZObjectInputStream extends ObjectInputStream
	{
		/**
		 * Matched against the whole class name. For example, "java.lang.String" and
		 * "[Ljava.lang.Object;" pass, but "java.lang.reflect.Proxy" fails because [\w$]+ allows no
		 * further dot.
		 */
		private static final Pattern ALLOWED = Pattern.compile("\\[*([ZBCSIJFD]|L?(java\\.(lang|util)\\.[\\w$]+|java\\.io\\.(File|Serializable)|com\\.(zallavik|evsalio|caldara|melritix)\\..+);?|boolean|byte|char|short|int|long|float|double|void)");

		ZObjectInputStream(InputStream in) throws IOException
		{
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
		{
			if (!ALLOWED.matcher(desc.getName()).matches())
				throw new InvalidClassException(desc.getName(), "not a remote call's class");
			return super.resolveClass(desc);
		}
	}

	/**
	 * Holds one decoded call; only zZRMIParameterDeserialize creates it, because the constructor
	 * is private.
	 */
	public static class ZInvokeData
	{
		public final Class<?> cls;
		public final Method method;
		public final Object[] args;

		private ZInvokeData(Class<?> cls, Method method, Object[] args)
		{
			this.cls = cls;
			this.method = method;
			this.args = args;
		}
	}
}
