/*
 * Defines the engine contract that zTtsManager drives (speak, stop, pause, resume, role, speed,
 * release) and a factory that picks a concrete engine by the provider string in role metadata.
 * Engines hand synthesized audio back through zTtsStdCallBack, together with a format descriptor.
 */
package com.melritix;

import android.util.Log;

import com.melritix.ej.zTtsStdEj2;
import com.melritix.iflytek.zTtsStdIflytek;
import com.melritix.iflytek0.zTtsStdIflytek0;

//tts标准 帮助自动创建
public abstract  class zTtsStd {
	private static final String tag = "zTtsStd";
	
	//必须的callback
	public static interface zTtsStdCallBack
	{
		//输出到硬件
		public static class zAudioInfo
		{
			public static enum SampleRate
			{
				S16K
			}
			
			public static enum PCMBits
			{
				B16
			}
			
			public static enum Channel
			{
				MONO
			}
			
			/**
			 * Each field defaults to the single value of its enum, 16 kHz, 16-bit, mono, which is
			 * the format zTtsPcmOutHardWare plays.
			 */
			public zAudioInfo.SampleRate  mSampleRate = zAudioInfo.SampleRate.S16K;
			public zAudioInfo.PCMBits    mPCMBits = zAudioInfo.PCMBits.B16;
			public zAudioInfo.Channel     mChannel = zAudioInfo.Channel.MONO;
		}
		
		//数据
		public void zAudioOutPcm(zAudioInfo info,byte[] pcmdata,long bytes);
		
	}
	//标准接口
	
	//
	//play : 停止->播放文本->等待
	//pause:暂停播放 返回false未启动 true操作成功
	//resume：继续播放  返回false未启动 true操作成功
	//stop：停止播放 暂停状态直接stop
	//
	//以上如果同一时间多次调用
	//stop会取消play等待事件
	//resume pause  调用stop后pause resume是无效的
	
	//非阻塞调用 启动adudio可能会卡slav
	public abstract boolean zSayText(String text);
	public abstract boolean zStop();
	public abstract boolean zPause();
	public abstract boolean zResume();
	
	//按角色改变
	//角色过程不中断。。不好说
	//角色改变对讲速无效
	public abstract boolean zSetRole(String Role);
	
	//0-9  5为正常 非正常需要实现插值播放
	public abstract boolean zSetSpeed(int speed);//0-9  表示变化幅度
	
	//名称
	public abstract String zName();
	
	//系统沿用 stop只能停止播放 唯象唯变  resource 资源回收
	public abstract void zRelease();
	
	
	//按role auto create
	public static zTtsStd zCreateBySupplier(String Supplier,zTtsStdCallBack cb)
	{
		//没用
		return null;
	}
	
	public static zTtsStd zCreateByRole(String Role,zTtsStdCallBack cb)
	{
		// Re-reads the role directories on every call. A null Role, or an id not in the list,
		// keeps the first listed role, so an unknown id still yields an engine. roles[0] exists
		// because zListRoles returns null instead of an empty array.
		zRoleInfo[] roles = zRoleInfo.zListRoles();
		if (roles == null)
			return null;
		
		zRoleInfo roleinfo = roles[0];

		if (Role != null)
		{
			//查找制定角色信息
			for (int i=0;i<roles.length;i++)
			{
				if (roles[i].zGetIds().equals(Role))
				{
					roleinfo = roles[i];
					break;//找到角色信息
				}
			}
		}
		
		
		
		//创建角色
		if (roleinfo.zGetProvider().equals("iflytek"))
		{
			// Provider strings are compared exactly: "iflytek", "iflytek00" and "ej" select the
			// three engines, and anything else is logged and yields null.
			return zTtsStdIflytek.create(roleinfo, cb);
		}
		else if (roleinfo.zGetProvider().equals("iflytek00"))
		{
			return zTtsStdIflytek0.create(roleinfo, cb);
		}
		else if (roleinfo.zGetProvider().equals("ej"))
		{
			return zTtsStdEj2.create(roleinfo, cb);
		}
		else
		{
			Log.e(tag, "unknow provider:" + roleinfo.zGetProvider());
			return null;
		}
	}
}
