package com.torlatec.ironking.ui.pickerview;

/**
 * Wheel adapter.
 * 
 */
public interface WheelAdapter {

	/**
	 * 获取每个数据条目
	 * 
	 * @return
	 */
	public String getItem(int index);

	/**
	 * 获取最大长度（用于指定宽度）
	 * 
	 * @return
	 */
	public int getMaximumLength();

	/**
	 * 获取条目数量
	 * 
	 * @return
	 */
	public int getItemsCount();

}
