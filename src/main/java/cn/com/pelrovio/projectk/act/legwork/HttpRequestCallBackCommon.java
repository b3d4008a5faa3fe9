/*
 * HttpRequestCenter calls one of these two methods per request, passing either the parsed result
 * or an error text.
 */
package cn.com.pelrovio.projectk.act.legwork;

/**
 * 请求结果回调：code为0时回调onSuccess，否则onFailure
 */
public interface HttpRequestCallBackCommon<T>
{
	void onSuccess(T result);

	void onFailure(String msg);
}
