package cn.com.pelrovio.projectk.service;

// The push service's binder interface (PushServiceRemote implements it; MainActivity binds it, MoreFragment switches it)
interface IRemotePushService {
	void send(String msg, String channel);
	void addChannel(String channel);
	void connect();
	void disconnect();
}
