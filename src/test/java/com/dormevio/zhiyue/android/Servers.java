package com.dormevio.zhiyue.android;

import com.dormevio.zhiyue.android.api.model.meta.VoUserMe;
import com.dormevio.zhiyue.android.stub.BackendServer;
import com.dormevio.zhiyue.android.utils.json.JsonParser;

import org.robolectric.RuntimeEnvironment;

import cn.lorreren.android.server.CollectorServer;

/** Starts the backend and collector stand-ins once, and signs a user in on the app's model. */
public final class Servers {
	static String backend;

	public static synchronized void start() throws Exception {
		if (backend == null) {
			backend = BackendServer.start(0, null);
			System.setProperty("zhiyue.server", backend);
			System.setProperty("lorreren.server", CollectorServer.start(0));
		}
		cn.lorreren.android.support.Config.server = System.getProperty("lorreren.server");
	}

	public static ZhiyueApplication signIn(String userId) throws Exception {
		start();
		ZhiyueApplication application = (ZhiyueApplication) RuntimeEnvironment.getApplication();
		VoUserMe me = JsonParser.getValueEx("{\"userId\":\"" + userId + "\",\"name\":\"" + userId + "\"}",
				VoUserMe.class);
		application.getZhiyueModel().getUserManager().setUser(me);
		return application;
	}
}
