package com.telratra.boya.widget;

/**
 * 提供每一块旋转角度的接口
 */
public interface IDegreeProvider {

	/**
	 * @return 返回每一块旋转的角度
	 */
	public abstract float[] getDegrees(int index , float value );

}
