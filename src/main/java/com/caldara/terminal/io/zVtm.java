/*
 * Strips pinyin markers of the form "[=" plus ASCII letters or digits plus "]" from a string
 * before display, using zIsVtmPinYin to decide which bracketed spans qualify.
 */
package com.caldara.terminal.io;

public class zVtm {
	private static final String zduoyinzi_start = "[=";
	private static final String zduoyinzi_end = "]";
	
	//去掉拼音标识后用于显示
	public static String zVtmString2Display(String str){
		return zDelFlagPinyin(str);
	}
	
	//过滤"[=pinyin]"拼音标识
	private static String zDelFlagPinyin(String str){
		if (str==null) return null;
		
		int pos = 0;
		int pose = 0;
		int pos_start = 0;//检索"[="
		// Example: "重[=chong]庆" loses "[=chong]" and becomes "重庆"; "[=a b]" fails the check, so
		// the search resumes after its "]".
		while ((pos = str.indexOf(zduoyinzi_start,pos_start))>=0) {
			pose = str.indexOf(zduoyinzi_end,pos+1);
			if (pose >= 0) {				
				pos_start = pose + zduoyinzi_end.length();
				String target = str.substring(pos, pos_start);
				
				if (target != null&&zIsVtmPinYin(target)) {
					// replace removes every identical occurrence of the marker at once.
					str = str.replace(target, "");
					//标识已删除,从原位置继续检索
					pos_start = pos;
				}
			}else {
				return str;
			}
		}
		return str;
	}
	
	//str="[=mingzi]"
	private static boolean zIsVtmPinYin(String str){
		boolean rst = false;
		if (str==null) return rst;
		if (str.startsWith(zduoyinzi_start)&&str.endsWith(zduoyinzi_end)) {
			
			int size = str.length()-zduoyinzi_end.length();
			// An empty inner part, as in "[=]", skips the loop and counts as a marker.
			for (int i = zduoyinzi_start.length(); i < size; i++) {
				char ch = str.charAt(i);
				if ((ch>='a'&&ch<='z')||(ch>='A'&&ch<='Z')||(ch>='0'&&ch<='9')) {					
				}else {
					return false;
				}
			}
			return true;
		}
		return rst;
	}

}
