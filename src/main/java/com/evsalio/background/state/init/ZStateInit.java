/*
 * Drives startup through a chain of ZStateInitState sub-states and copies the current one's state
 * into the init module's service. zOnStart gives ZModuleInit the focus. Only if zIO.zGetSDFile
 * returns a file does it start a sub-state: Logining when saved roles exist, Decompress otherwise.
 * Each sub-state calls zOnZStateInitEndState when it is done. That method closes the finished
 * sub-state and starts the next: after Decompress or Download, Logining if roles now exist, else
 * Download. Logining and any other state have no successor.
 */
package com.evsalio.background.state.init;

import com.melritix.zRoleInfo;
import com.dravono.ZLog;
import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.ZSystem;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.common.ZDeclare;
import com.caldara.terminal.io.zIO;

public class ZStateInit extends ZState implements ZStateInitState.ZOnStateInitEndState{

	private ZStateInitState mZStateInitState = null;
	
	public ZStateInit(ZSystem system) {
		super(system);
	}

	@Override
	public Class<? extends ZModule>[] zGetTypeModules() {
		// Builds a new array on each call rather than sharing a static one.
		return new Class[]{
			ZModuleInit.class
		};
	}

	@Override
	public ZDeclare.ZEnumState zGetTypeState() {
		return ZDeclare.ZEnumState.ZSTATE_INIT;
	}

	@Override
	public void zOnClose() {
		ZLog.info("");
		if (mZStateInitState != null){
			mZStateInitState.zOnClose();
			mZStateInitState = null;
		}
	}
	
	@Override
	public void zOnStart() {
		ZLog.info("");
		try {
			zSetModuleFocus(ZModuleInit.class);
		} catch (ZBackException e) {
			e.printStackTrace();
		}
		//检测系统ROM
		if (zIO.zGetSDFile() != null){
			//获取用户列表
			zRoleInfo[] roles = zRoleInfo.zListRoles();
			if (roles != null && roles.length > 0){
				//自动登录
				mZStateInitState = new ZStateInitStateLogining(this, this);
				mZStateInitState.zOnStart();
			}else{
				//载入资源
				mZStateInitState = new ZStateInitStateDecompress(this, this);
				mZStateInitState.zOnStart();
			}
			ZModuleInit.ModuleInitService moduleProxyService = zGetModuleService();
			if (moduleProxyService != null){
				if (mZStateInitState != null){
					moduleProxyService.zSetState(mZStateInitState.zGetState());
				}
			}
		}
	}

	@Override
	public void zOnZStateInitEndState(ZStateInitState state) {
		if (state != null){
			ZStateInitState newstate = null;
			// Example: Decompress ends with no roles, so Download starts; once Download ends and a
			// role is listed, Logining starts, and its own end leaves no sub-state.
			switch (state.zGetState()){
				case ZMIS_RESOURCE_DOWNLOAD:	//载入资源
				case ZMIS_RESOURCE_DECOMPRESS:
					//获取用户列表
					zRoleInfo[] roles = zRoleInfo.zListRoles();
					if (roles != null && roles.length > 0){
						//自动登录
						newstate = new ZStateInitStateLogining(this, this);
					}else{
						newstate = new ZStateInitStateDownload(this, this);
					}
					break;
				case ZMIS_LOGINING:
					newstate = null;
					break;
				default:
					break;
			}
			// The finished sub-state is closed before the next one starts, so only one is active
			// at a time.
			state.zOnClose();
			mZStateInitState = newstate;
			if (newstate != null){
				newstate.zOnStart();
			}
			ZModuleInit.ModuleInitService moduleProxyService = zGetModuleService();
			if (moduleProxyService != null){
				// When no successor was chosen, the service keeps the last state reported to it.
				if (mZStateInitState != null){
					moduleProxyService.zSetState(mZStateInitState.zGetState());
				}
			}
		}
	}
	
	
	
	public ZModuleInit.ModuleInitService zGetModuleService(){
		ZModuleInit.ModuleInitService moduleProxyService = null;
		ZModule[] modules = zGetModules();
		if (modules != null){
			int len = modules.length;
			for (int i = 0; i < len; i++){
				// Matches the exact class, so a subclass of ZModuleInit is not picked; the result
				// stays null when no module matches.
				if (ZModuleInit.class.equals(modules[i].getClass())){
					moduleProxyService = (ZModuleInit.ModuleInitService) modules[i].zGetProxyService();
					break;
				}
			}
		}
		return moduleProxyService;
	}
}
