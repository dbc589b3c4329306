/*
 * Keeps at most one speech engine at a time, created lazily from the current role id and speed.
 * These values are seeded from stored settings and kept in sync by a broadcast receiver that the
 * constructor registers and zClose removes. A role change either retunes the existing engine or
 * replaces it. Replacement is guarded by a lock and a flag, so a zTtsSayText call already in
 * progress repeats its text on the new engine. Engine PCM output is forwarded through the callback
 * to the shared hardware output.
 */
package com.melritix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.caldara.terminal.settings.data.zSettings;

//Tts管理器 同时存在多个tts是没有意义的

public class zTtsManager
{
	private final Context mContext;
	
	private zTtsStd mTts = null;
	/**
	 * This default is used only until settings or a successful zTtsSetRole supply a role id; an id
	 * missing from the role list makes zCreateByRole fall back to the first listed role.
	 */
	private String mRole = "xiaoyan-ifly";//默认角色
	private int mSpeed = 5;
	private zTtsPcmOutHardWare mAudioStreamOut = null;
	
	
	public zTtsManager(Context context,zTtsPcmOutHardWare AudioStreamOut,int flag)
	{
		this.mAudioStreamOut = AudioStreamOut;
		this.mContext = context;
		
		//zSettings
		if (this.mContext != null)
		{
			//刷新初始状态
			zSettings tmpSettings = new zSettings(this.mContext);
			if (tmpSettings.zGet().zGetRole() != null)
			{
				this.mRole = tmpSettings.zGet().zGetRole().zGetIds();
			}
			this.mSpeed = tmpSettings.zGet().zGetSpeed();
			
			this.mSettingsReceiver = new zSettingsReceiver();
			// The receiver stays registered until zClose; with a null context, neither stored
			// settings nor updates are used.
			this.mContext.registerReceiver(this.mSettingsReceiver,new IntentFilter(zSettings.ACTION));
		}
	}
	
	public void zClose()
	{
		if (this.mTts != null)
		{
			this.mTts.zStop();
			this.mTts.zRelease();
		}
		this.mTts = null;
		
		if (this.mSettingsReceiver != null && this.mContext != null)
		{
			this.mContext.unregisterReceiver(this.mSettingsReceiver);
			this.mSettingsReceiver = null;
		}
	}
	
	
	public void zTtsStop()
	{
		if (this.mTts != null)
		{
			this.mTts.zStop();
		}
	}
	
	public String zGetRole()
	{
		return this.mRole;
	}
	
	public int zGetSpeed()
	{
		return this.mSpeed;
	}
	
	public boolean zTtsSetSpeed(int speed)
	{
		if (this.mTts == null)
		{
			this.mTts = zTtsStd.zCreateByRole(this.mRole,mCallBack);
		}
		
		if (this.mTts == null)
			return false;
		
		
		// The stored speed changes only when the engine accepts the value.
		boolean r = this.mTts.zSetSpeed(speed);
		
		if (r == true)
		{
			this.mSpeed = speed;
		}
		
		
		return r;
	}
	
	public boolean zTtsSetRole(String Role)
	{
		if (Role == null)
			return false;
		
		// With no engine yet, the role is created directly without checking the role list, and the
		// stored speed is applied to the new engine.
		if (this.mTts == null)
		{
			this.mTts = zTtsStd.zCreateByRole(Role,mCallBack);
			if (this.mTts == null)
				return false;
			
			//新create  角色和讲速同时
			this.mTts.zSetSpeed(this.mSpeed);	
			this.mRole = Role;
			
			return true;
		}
		
		
		zRoleInfo[] roles = zRoleInfo.zListRoles();
		if (roles == null)
			return false;
		
		//查找provider
		for (zRoleInfo info:roles) {
			if (info.zGetIds().equals(Role))
			{				
				// A matching provider means the running engine may switch voices in place; if it
				// refuses, or the provider differs, the engine is released and rebuilt.
				if (info.zGetProvider().equals(this.mTts.zName()))
				{
					//直接里面 有比较支持所以查找
					if (this.mTts.zSetRole(Role) == true)
					{
						this.mRole = Role;
						return true;
					}
				}
				
				//重新创建
				synchronized (this.mReSayWait) {
					this.mReSay = true;
					this.mTts.zRelease();
					this.mTts = zTtsStd.zCreateByRole(Role,mCallBack);
				}
				
				
				if (this.mTts == null)
					return false;
				
				
				//刷新讲速
				this.mTts.zSetSpeed(this.mSpeed);	
				this.mRole = Role;
				
				return true;
			}
		}
		
		
		
		// A role id absent from the list leaves both the engine and mRole unchanged.
		return false;
	}
	
	
	//设置变化广播接收
	private zSettingsReceiver mSettingsReceiver = null;
	
	
	class zSettingsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only role and speed commands are handled; other commands, and a missing extra (-1),
			// are ignored.
			int cmd = intent.getIntExtra(zSettings.EXTRA_CMD_INT, -1);
			if (-1 != cmd && mContext != null)
			{
				zSettings tmpSettings = new zSettings(mContext);
				if (zSettings.ZSET_ROLE == cmd)
				{
					if (tmpSettings.zGet().zGetRole() != null)
					{
						zTtsSetRole(tmpSettings.zGet().zGetRole().zGetIds());
					}
					
				}
				else if (zSettings.ZSET_ROLE_SPEED == cmd)
				{					
					zTtsSetSpeed(tmpSettings.zGet().zGetSpeed());
				}
			}
		}
		
	}
	
	//直接支持暂停
	public void zPause()
	{
		if (this.mTts != null)
		{
			this.mTts.zPause();
		}
	}
	
	public void zResume()
	{
		if (this.mTts != null)
		{
			this.mTts.zResume();
		}
	}
	
	
	private volatile boolean mReSay = false;
	private final Object mReSayWait = new Object();
	public boolean zTtsSayText(String text)
	{
		if (this.mTts == null)
		{
			this.mTts = zTtsStd.zCreateByRole(this.mRole,mCallBack);
			if (this.mTts != null)
			{
				this.mTts.zSetSpeed(this.mSpeed);
			}
		}
		
		//必须在
		if (this.mTts == null)
			return false;
		
		
		
		boolean r;

		do
		{
			// The empty block waits until any engine swap in zTtsSetRole has finished before the
			// engine is read.
			synchronized (this.mReSayWait) {
			}
			// A swap whose new engine failed leaves none: the next text makes one from mRole.
			if (this.mTts == null)
				return false;
			// Clearing the flag before speaking means a swap during zSayText leaves it true, and
			// the loop repeats the same text.
			this.mReSay = false;
			
			r = this.mTts.zSayText(text);
		}
		while(this.mReSay == true);

		
		return r;
	}
	
	//zTtsStd callback
	private zTtsStd.zTtsStdCallBack mCallBack = new zTtsStd.zTtsStdCallBack(){

		@Override
		public void zAudioOutPcm(zAudioInfo info, byte[] pcmdata, long bytes) {
			// Each PCM chunk goes to the output thread's queue, which blocks this callback while
			// the queue is full.
			zTtsManager.this.mAudioStreamOut.zAddPackagePcmData(zTtsManager.this,info, pcmdata, bytes);
		}
	};
	
}
