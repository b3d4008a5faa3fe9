/*
 * Gson target for the answers of submit requests. It fills the private code field from the answer.
 */
package cn.com.pelrovio.projectk.act.legwork;

/**
 * 提交类接口的返回结果
 */
public class JsonEntity
{
	private int code;
}
