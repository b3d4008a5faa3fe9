/*
 * Gives every caller the same Otto Bus instance, created once when the class loads.
 */
package cn.com.pelrovio.projectk.act.legwork;

import com.squareup.otto.Bus;

/**
 * 应用内事件总线
 */
public final class BusProvider
{
	private static final Bus BUS = new Bus();

	public static Bus getInstance()
	{
		return BUS;
	}
}
