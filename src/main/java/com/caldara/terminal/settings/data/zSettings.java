/*
 * Keeps user preferences for role, speed and four read modes in a serializable zSettingsParam. The
 * object is loaded once through zObject2 at construction, or created with defaults if nothing
 * loads. zSet changes one value per command. Only when that value really changes does it save the
 * whole object back through zObject2 and, if a Context was given, broadcast ACTION with the
 * command number. zGet returns the live object, so readers see changes made through zSet.
 */
package com.caldara.terminal.settings.data;

import android.content.Context;
import android.content.Intent;

import com.melritix.zRoleInfo;
import com.caldara.terminal.io.zObject2;

import java.io.Serializable;

/**设置
 * 
 */
public class zSettings {

	private final zSettingsParam mSettingsParam; 
	private final Context mContext;
	/**
	 * 事件
	 */
	public static final String ACTION = "com.caldara.terminal.settings.data.zSettings";
	/**
	 * 命令－号
	 */
	public static final String EXTRA_CMD_INT = "CMD";
	/**
	 * 角色
	 */
	public static final int ZSET_ROLE = 1;
	/**
	 * 速度
	 */
	public static final int ZSET_ROLE_SPEED = 2;
	/**
	 * 目录朗读
	 */
	public static final int ZSET_VTM_SECTION = 3;
	/**
	 * 读者朗读
	 */
	public static final int ZSET_VTM_READER = 4;
	/**
	 * 作者朗读
	 */
	public static final int ZSET_VTM_AUTHOR = 5;
	/**
	 * 译者朗读
	 */
	public static final int ZSET_VTM_TRANS = 6;
	/**
	 * 朗读vtm:ALL
	 */
	public static final int VTM_READ_ALL = 0;
	/**
	 * 朗读vtm:EMPH
	 */
	public static final int VTM_READ_EMPH = 1;
	/**
	 * 朗读vtm:NONE
	 */
	public static final int VTM_READ_NONE = 2;
	
	/**设置
	 * @param context
	 */
	public zSettings(Context context){
		mContext = context;
		zSettingsParam st = (zSettingsParam)zObject2.zLoad(zSettingsParam.class, null);
		if(st == null){
			st = new zSettingsParam();
		}
		mSettingsParam = st;
	
	}
	
	/**
	 * Without a Context, changes are still saved but no broadcast is sent.
	 */
	public zSettings(){
		mContext = null;
		zSettingsParam st = (zSettingsParam)zObject2.zLoad(zSettingsParam.class, null);
		if(st == null){
			st = new zSettingsParam();
		}
		mSettingsParam = st;
	
	}
	
	/**获取设置
	 * @return mSettingsParam
	 */
	public zSettingsParam zGet(){
		return mSettingsParam;
	}
	
	/**设置
	 * @param cmd
	 * @param Obj
	 */
	public void zSet(int cmd, Object Obj){
		// Set only when a stored value changed, so repeated or rejected values cause no save and
		// no broadcast.
		boolean isAlt = false;
		//可以进一步校验操作合法性!!
		switch(cmd){
		case ZSET_ROLE://喜好
			if(Obj instanceof zRoleInfo){
				zRoleInfo info = (zRoleInfo)Obj;
				// A role with null ids, or with the ids already stored, is ignored.
				if((info.zGetIds() != null) && (!info.zGetIds().equals(mSettingsParam.mParamRole))){
					mSettingsParam.mParamRole = info.zGetIds();
					isAlt = true;
				}
			}
			break;
		case ZSET_ROLE_SPEED://速度
			if(Obj instanceof Integer){
				Integer speed = (Integer)Obj;
				if(mSettingsParam.mParamSpeed != speed){
					// Speeds outside 0 to zGetSpeedMax are ignored; for example 12 is dropped,
					// while 7 replaces the default 5.
					if((speed > mSettingsParam.zGetSpeedMax()) || (speed < 0)){
					}else{
						mSettingsParam.mParamSpeed = speed;
						isAlt = true;
					}
				}
			}
			
			break;
			
		case ZSET_VTM_SECTION:
		case ZSET_VTM_READER:
		case ZSET_VTM_AUTHOR:
		case ZSET_VTM_TRANS:
			//VTM朗读
			if(Obj instanceof Integer){
				// The four read-mode commands also act as selectors into zSettingsParam, so cmd
				// ZSET_VTM_AUTHOR (5) updates mVTMAuthor.
				int mode = (Integer)Obj;
				int now = mSettingsParam.zGetVTMMode(cmd);
				if(now != mode){
					mSettingsParam.zSetVTMMode(cmd, mode);
					isAlt = true;
				}
			}
			break;
		}
		
		if(isAlt){//changed
			zObject2.zSave(mSettingsParam, null);
			if(mContext != null){
				Intent intent = new Intent(ACTION);
				intent.putExtra(EXTRA_CMD_INT, cmd);
				mContext.sendBroadcast(intent);
			}
		}
	}
	

	
	/**setting参数
	 *
	 */
	public static class zSettingsParam implements Serializable{
		private static final long serialVersionUID = 1L;
		/**
		 * Defaults are an empty role, speed 5 and every read mode VTM_READ_ALL; a new object
		 * replaces the empty role with the first listed role's ids when any role exists.
		 */
		private String mParamRole = "";
		private int mParamSpeed = 5;
		private int mVTMSection = VTM_READ_ALL;
		private int mVTMReader = VTM_READ_ALL;
		private int mVTMAuthor = VTM_READ_ALL;
		private int mVTMTrans = VTM_READ_ALL;
		
		/**构造函数
		 * 
		 */
		public zSettingsParam(){
			zInit();
		}
		
		private void zInit(){
			zRoleInfo infos[] = zRoleInfo.zListRoles();
			if((infos != null)&&(infos.length > 0)){
				mParamRole = infos[0].zGetIds();
			}
		}
		
		/**获取vtm读取模式
		 * @param mod
		 * @return mod
		 */
		public int zGetVTMMode(int mod){
			// The mod parameter is reused as the result; an unknown selector gives VTM_READ_ALL.
			switch(mod){
			case ZSET_VTM_SECTION:
				mod = mVTMSection;
				break;
			case ZSET_VTM_READER:
				mod = mVTMReader;
				break;
			case ZSET_VTM_AUTHOR:
				mod = mVTMAuthor;
				break;
			case ZSET_VTM_TRANS:
				mod = mVTMTrans;
				break;
			default:
				mod = VTM_READ_ALL;
			}
			return mod;
		}
		
		void zSetVTMMode(int mod, int ins){
			// Unknown selectors change nothing.
			switch(mod){
			case ZSET_VTM_SECTION:
				mVTMSection = ins;
				break;
			case ZSET_VTM_READER:
				mVTMReader = ins;
				break;
			case ZSET_VTM_AUTHOR:
				mVTMAuthor = ins;
				break;
			case ZSET_VTM_TRANS:
				mVTMTrans = ins;
				break;
			default:
				break;
			}
		}
		
		/**获取角色
		 * @return info
		 */
		public zRoleInfo zGetRole(){
			// Prefers the role whose ids equal the stored ones, falls back to the first listed
			// role, and returns null only when no roles are listed.
			zRoleInfo infos[] = zRoleInfo.zListRoles();
			if((infos != null)&&(infos.length > 0)){
				for(zRoleInfo in : infos){
					if((in.zGetIds() != null) && (in.zGetIds().equals(mParamRole))){
						return in;
					}
				}
				return infos[0];
			}else{
				return null;
			}
		}
		
		/**获取速度
		 * @return speed
		 */
		public int zGetSpeed(){
			return mParamSpeed;
		}
		
		/**获取最大速度
		 * @return max速度
		 */
		public int zGetSpeedMax(){
			return 9;
		}
	}
	
}
