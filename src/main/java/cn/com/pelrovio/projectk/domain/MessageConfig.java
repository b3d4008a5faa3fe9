/*
 * Parsed from JSON with Gson and handed between components as a Parcelable. Keep the Parcel write
 * and read order in step when adding a field.
 */
package cn.com.pelrovio.projectk.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * 推送服务器的配置：{"host":"http://..","port":"3000","message_channel":..,"pm_channel":..}
 */
public class MessageConfig implements Parcelable {
	private String host;
	private String port;
	private String message_channel;
	private String pm_channel;

	/**
	 * @return 解析失败时为null
	 */
	public static MessageConfig json2Obj(String json) {
		try {
			// Catching JsonParseException also covers JsonSyntaxException, its subclass, so any
			// parse failure becomes null.
			return new Gson().fromJson(json, MessageConfig.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getMessage_channel() {
		return message_channel;
	}

	public String getPm_channel() {
		return pm_channel;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match createFromParcel exactly, because a Parcel stores values
		// without keys: host, port, message_channel, pm_channel.
		dest.writeString(host);
		dest.writeString(port);
		dest.writeString(message_channel);
		dest.writeString(pm_channel);
	}

	public static final Parcelable.Creator<MessageConfig> CREATOR = new Parcelable.Creator<MessageConfig>() {
		@Override
		public MessageConfig createFromParcel(Parcel source) {
			// Fields are assigned directly in the same order they were written, which the private
			// fields allow from this nested class.
			MessageConfig config = new MessageConfig();
			config.host = source.readString();
			config.port = source.readString();
			config.message_channel = source.readString();
			config.pm_channel = source.readString();
			return config;
		}

		@Override
		public MessageConfig[] newArray(int size) {
			return new MessageConfig[size];
		}
	};
}
