/*
 * Persists Serializable objects with Java serialization, either in the app's private files through
 * a Context or under the directory returned by zIO.zGetPathData, optionally inside a subdirectory
 * named by package_name. Each file name comes from a simple class name, so an object saved with
 * one zSave overload is loaded by passing the same class to the matching zLoad. The private-file
 * pair streams directly to and from the file, while the data-directory pair goes through a byte
 * array handed to zObject.zReadFile and zObject.zSaveFile. Caught failures are printed and
 * reported as null or false.
 */
package com.caldara.terminal.io;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public abstract class zObject2 {
	private static final String tag = "zObject2";
	
	//应用私有文件
	public static Serializable zLoad(Context context,Class<?> cls){
		// Returns null when the context is null, the file is absent, the stream is corrupt or the
		// stored class can't be resolved; each caught exception is only printed.
		Serializable rst = null;
		if (context ==null) return null;
		String file = cls.getSimpleName();
		ObjectInputStream inputStream = null;
		FileInputStream istream = null;
		try {
			if (file==null) return null;
			istream = context.openFileInput(file);
			inputStream = new ObjectInputStream(istream);
			// Only the first object in the file is read.
			Serializable obj = (Serializable) inputStream.readObject();				
			istream.close();
			rst = obj;
		}  catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}finally{
			// Closing the ObjectInputStream also closes istream, so the raw stream is closed
			// directly only when the wrapper was never built.
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if(istream!=null){
				try {
					istream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return rst;
	}
	
	//应用私有文件
	public static boolean zSave(Context context,Serializable object){
		boolean rst = false;
		if (context==null||object ==null) return rst;
		String file = object.getClass().getSimpleName();
	
		if (file==null) return rst;
		ObjectOutputStream outputStream = null;
		try {
			// MODE_PRIVATE replaces any existing file of this name, so saving another instance of
			// the same class overwrites the earlier one.
			FileOutputStream fo_stream = context.openFileOutput(file, Context.MODE_PRIVATE);
			outputStream = new ObjectOutputStream(fo_stream);
			outputStream.writeObject(object);				
			fo_stream.close();
			// rst is set only after writeObject completes; the broad Exception catch turns
			// NotSerializableException and runtime failures into false.
			rst = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(outputStream!=null){
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return rst;
	}
	
	/*************************************************************************************
	*                                 相对路径
	*************************************************************************************/
	public static Serializable zLoad(Class<?> cls,String package_name){
		return zLoad(cls.getSimpleName(),package_name);
	}
	
	public static boolean zSave(Serializable object,String package_name){
		boolean rst = false;
		// A null object returns false before getClass is reached.
		if (object ==null) return rst;
		return zSave(object.getClass().getSimpleName(),object,package_name);
	}
	
	public static Serializable zLoad(String file,String package_name){
		Serializable rst = null;
		File path_data = zIO.zGetPathData();// 数据目录
		if (path_data==null){
			Log.e(tag,"zIO.zGetPathData err\n");
			return rst;
		}
		if(null == package_name) {
			package_name = "/"+file;
		}else {
			package_name = "/"+package_name+"/"+file;
		}
		package_name = path_data.getPath() +package_name;
		File target = new File(package_name);
		if (!target.exists()) {
			return rst;
		}

		ObjectInputStream inputStream = null;
		try {
			// The whole file is read into memory and deserialized from a byte stream.
			byte[] datas = zObject.zReadFile(target);
			if (datas==null) return rst;
			
			ByteArrayInputStream bais = new ByteArrayInputStream(datas);
			inputStream = new ObjectInputStream(bais);
			Serializable obj = (Serializable) inputStream.readObject();
			bais.close();
			rst = obj;
		}  catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}finally{
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return rst;
	}

	public static boolean zSave(String file,Serializable object,String package_name){		
		boolean rst = false;		
		if (object ==null) return rst;
		File path_data = zIO.zGetPathData();// 数据目录
		if (path_data==null){
			Log.e(tag,"zIO.zGetPathData err\n");
			return rst;
		}
		//若指定了包名,确保其目录存在
		if(null!=package_name){
			// Creates the subdirectory tree first so the file below has a parent; a failed mkdirs
			// is not checked.
			File dr = new File(path_data.getPath() +"/"+package_name+"/");
			if (!dr.exists()){					
				dr.mkdirs();
			}		
		}

		if(null == package_name) {
			package_name = "/"+file;
		}else {
			package_name = "/"+package_name+"/"+file;
		}
		package_name = path_data.getPath() +package_name;
		
		File target = new File(package_name);
		if (!target.exists()) {
			try {
				target.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		ObjectOutputStream outputStream = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			outputStream = new ObjectOutputStream(baos);
			outputStream.writeObject(object);
			
			// rst becomes true once zSaveFile returns without an IOException; its own result isn't
			// checked here.
			zObject.zSaveFile(target, baos.toByteArray());				
			baos.close();
			
			rst = true;				
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}  catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(outputStream!=null){
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}			
		return rst;
	}
}
