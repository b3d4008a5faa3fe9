/*
 * Holds one home-grid entry, fixed at construction, with the target Activity kept as a class-name
 * string. The constructor does not set f_msnNum.
 */
package cn.com.pelrovio.projectk.domain;

/**
 * 首页功能区的一项：应用id、图标、名称、消息数和要打开的Activity类名
 */
public class Main_Function {
	private String f_id;
	private int f_imageId;
	private String f_name;
	private String f_msnNum;
	private String f_invokeTo;

	public Main_Function(String f_id, int f_imageId, String f_name, String f_invokeTo) {
		this.f_id = f_id;
		this.f_imageId = f_imageId;
		this.f_name = f_name;
		this.f_invokeTo = f_invokeTo;
	}

	public String getF_id() {
		return f_id;
	}

	public int getF_imageId() {
		return f_imageId;
	}

	public String getF_name() {
		return f_name;
	}

	public String getF_msnNum() {
		return f_msnNum;
	}

	public String getF_invokeTo() {
		return f_invokeTo;
	}
}
