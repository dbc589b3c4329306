package com.caldara.zpackage.advertisement.v2;

/**
 * 广告
 * @see ZAdvV1
 */
public interface ZAdv {
	/**
	 * The player that plays ad audio.
	 */
	public interface ZAdvEvent {
		/**
		 * @return true if the ad was played
		 */
		public boolean zOnAdvPlay(ZAdvT advt);

		public String zGetRemark();
	}

	public void zStart();

	public void zClose();

	/**
	 * The title ad, logging one play with the remark.
	 */
	public ZAdvT zGetTitleAndPlaying(String remark);

	public ZAdvT zGetTitle();

	public void zRegister(ZAdvEvent event);

	public void zUnRegister(ZAdvEvent event);
}
