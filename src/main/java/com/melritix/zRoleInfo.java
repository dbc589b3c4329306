/*
 * Discovers voice roles by scanning each subdirectory of the role path for a metadata file and
 * parsing it into records. zListRoles first checks a version line, then reads any number of blocks
 * bounded by start and end tags, each holding key = "value" lines. A block becomes a role only
 * when it is closed by the end tag and names both ids and provider. Each record keeps its
 * directory path, and its ids and provider strings are what engine creation and role switching
 * match against.
 */
package com.melritix;

import android.util.Log;

import com.caldara.terminal.io.zIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

//元数据信息 1#tags说明
//<v1.01>
//<vinfo> 这是一个头动，其实是一个标志，也是一个区别，以后可能有更好的格式
//ids = ”“ 标识id
//name = ""  名称 ，用来显示的，应该是unicode格式
//description = "" 描述
//provider = ""  提供者，内置 iflytek 讯飞 ej 峨嵋
//argi = "12" 配置参数 数字
//args = "" 配置参数 字符串
//</vinfo> 行尾标志
//按照上面的标志读完一行 或多个行是一个语言的配置信息
//查找下一个<vinfo>标志又是下一个配置信息描述...

public class zRoleInfo {
	private static final String tag="zRoleInfo";
	
	//格式标志
	private static final String cVersion="<v1.01>";//这个版本标志必须是第一行
	/**
	 * Start and end tags match when a line either begins or ends with them, so other text on the
	 * same line is tolerated.
	 */
	private static final String cStart="<vinfo>";
	private static final String cEnd = "</vinfo>";
	/**
	 * Keys are matched with endsWith after trimming, so any key whose text ends in one of these
	 * words counts. Checks run in the order ids, name, description, provider, argi, args, and the
	 * first hit wins.
	 */
	private static final String cIds ="ids";
	private static final String cName = "name";
	private static final String cDescription = "description";
	private static final String cProvider = "provider";
	private static final String cArgi = "argi";
	private static final String cArgs = "args";
	/**
	 * Name of the metadata file expected directly inside every role directory; a directory without
	 * it throws FileNotFoundException and is skipped.
	 */
	private static final String cIntr ="intr";
	
	//角色信息路径
	private String mPath = null;
	//角色唯一 标识
	private String mIds = null;
	//角色名称
	private String mName = null;
	//角色描述
	private String mDescr = null;
	//角色提供者  iflytek ej
	private String mProvider = null;
	//角色参数 数字
	private int[] mArgi = null;
	//角色参数 字符
	private String[] mArgs = null;
	
	/**
	 * Stores the arrays as given; zListRoles passes freshly built arrays with one element per argi
	 * or args line, in file order.
	 */
	public zRoleInfo(String path,String ids,String name,String descr,String provider,int[] argi,String[] args)
	{
		this.mPath = path;
		this.mIds = ids;
		this.mName = name;
		this.mDescr = descr;
		this.mProvider = provider;
		this.mArgi = argi;
		this.mArgs = args;
	}
	
	public String zGetPath()
	{
		return this.mPath;
	}
	
	public String zGetIds()
	{
		return this.mIds;
	}
	
	public String zGetName()
	{
		return this.mName;
	}
	
	public String zGetDescription()
	{
		return this.mDescr;
	}
	
	public String zGetProvider()
	{
		return this.mProvider;
	}
	
	public int[] zGetArgi()
	{
		return this.mArgi;
	}
	
	public String[] zGetArgs()
	{
		return this.mArgs;
	}
	
	
	
	
	///////////////获取有效///////////////
	public static zRoleInfo[] zListRoles()
	{
		// Returns null rather than an empty array whenever no role is found, so a non-null result
		// has at least one element, which zTtsStd.zCreateByRole relies on when it reads index 0.
		String mPath = zIO.zGetPathRole();
		ArrayList<zRoleInfo> mRet = new ArrayList<zRoleInfo>();
		
		if (mPath == null)
		{
			return null;
		}
		
		Log.i(tag, mPath);
		
		//判断path有效
		File file = new File(mPath);
		// listFiles gives null when the path is not a readable directory, and that also ends in a
		// null result.
		File[] items = file.listFiles();
		if (items != null)
		{
			for (File rolefile:items) 
			{
				// Plain files at the top level are ignored; only directories are treated as roles.
				if (rolefile.isDirectory() == false)
					continue;
				
				try 
				{
					//获取元数据文件
					File infofile = new File(rolefile.getPath() + "/" + cIntr);
					BufferedReader ffp = new BufferedReader(new FileReader(infofile));
					try
					{
						//读头部 检测版本好是否支持
						String strline = ffp.readLine();
						// The first line must end with the version tag; otherwise the whole file
						// is rejected, the finally block closes the reader, and the loop moves to
						// the next directory.
						if (strline != null &&  strline.endsWith(cVersion))
						{
							//读内容
							while(true)
							{
								strline = ffp.readLine();
								if (strline == null)
									break;
								
								
								//找元数据开头
								if ((strline.startsWith(cStart)) || (strline.endsWith(cStart)))
								{
									// 循环读结尾
									String ids = null;// 角色唯一 标识
									String name = null;// 角色名称
									String descr = null;// 角色描述
									String provider = null; // 角色提供者 iflytek ej
									ArrayList<Integer> argi = new ArrayList<Integer>();// 角色参数 数字
									ArrayList<String> args = new ArrayList<String>();// 角色参数 字符
									
									// isEnd becomes true only when the end tag is seen; reaching
									// end of file first leaves it false, and the block is dropped.
									boolean isEnd = false;
									while(true)
									{
										strline = ffp.readLine();
										//不允许读到文件末尾
										if (strline == null)
										{
											break;
										}
										//允许有空行
										
										//找元数据结尾
										if((strline.startsWith(cEnd) || (strline.endsWith(cEnd))))
										{
											isEnd = true;
											break;
										}
										
										//行解析
										int pos = strline.indexOf('=');
										// Lines without '=', blank lines included, are skipped
										// silently.
										if (pos < 0)
										{
											continue;
										}
										//左 标志
										String id = strline.substring(0, pos).trim();
										//找引号
										pos = strline.indexOf('"');
										if (pos < 0)
										{
											continue;
										}
										//找尾引号
										int pose = strline.lastIndexOf('"');
										// The quote search starts at the beginning of the line,
										// not after '=', and the value is everything between the
										// first and last double quote. For example, name = "Xiao
										// Yan" gives id "name" and content "Xiao Yan". A line with
										// a single quote has pose equal to pos and is skipped,
										// while "" yields an empty value.
										if (pose < 0 || pose < (pos + 1))
										{
											continue;
										}
										//右 内容
										String content =  strline.substring(pos + 1,pose);
										
										//id解析
										if (id.endsWith(cIds))
										{
											// A repeated scalar key overwrites the earlier value,
											// so the last one in the block wins.
											ids = content;
											continue;
										}
										
										if (id.endsWith(cName))
										{
											name = content;
											continue;
										}
										
										if (id.endsWith(cDescription))
										{
											descr = content;
											continue;
										}
										
										if (id.endsWith(cProvider))
										{
											provider = content;
											continue;
										}
										
										
										if (id.endsWith(cArgi))
										{
											// argi and args lines accumulate, one element per
											// line. A non-numeric argi value is logged and left
											// out, which shifts the positions of later numbers.
											try
											{
												argi.add(new Integer(Integer.parseInt(content)));
											}
											catch (NumberFormatException e)
											{
												Log.e(tag,"NumberFormatException : " + content + infofile.getPath());
											}
											
											continue;
										}
										
										if (id.endsWith(cArgs))
										{
											args.add(content);
											continue;
										}

										// Keys that match none of the known endings are only
										// logged.
										Log.e(tag,"Err flag :" + id);
									}
									
									
									
									//检测结尾 生成角色
									if (isEnd == false)
									{
										//不完整文件 下一个
										Log.e(tag, "lose end flag " + infofile.getPath());
										// This continue returns to the outer line loop; the reader
										// is already at end of file, so the next read ends the
										// scan of this file.
										continue;
									}
									
									
									int[] zargi = new int[argi.size()];
									for (int i=0;i< zargi.length;i++)
									{
										zargi[i] = argi.get(i).intValue();
									}
									
									String[] zargs = new String[args.size()];
									for (int i=0;i< zargs.length;i++)
									{
										zargs[i] = args.get(i);
									}
									
									
									//构造角色
									if (ids == null || provider == null)
									{
										// Blocks without ids or provider are dropped and scanning
										// resumes at the next start tag; name and description may
										// stay null.
										continue;
									}

									//list
									mRet.add(new zRoleInfo(rolefile.getPath(),ids,name,descr,provider,zargi,zargs));
								}
							}
						}
						else
						{
							Log.e(tag, "file err line 1:" + infofile.getPath());
							continue;
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// An I/O error abandons the rest of this file but keeps roles already
						// added from it, and the finally block still closes the reader.
						continue;
					}
					finally
					{
						try
						{
							ffp.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					continue;
				}

				
			}
			
			
			
			// The list is copied into an array in discovery order: listFiles order across
			// directories, then block order within each file.
			if (mRet.size() > 0)
			{
				zRoleInfo[] ret = new zRoleInfo[mRet.size()];
				for (int i=0;i<ret.length;i++)
				{
					ret[i] = mRet.get(i);
				}
				
				return ret;
			}
			else
			{
				return null;
			}
		}
		
		return null;
	}
}
