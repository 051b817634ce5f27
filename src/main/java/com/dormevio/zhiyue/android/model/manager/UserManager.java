/*
 * Holds the current user in memory, mirrors it as JSON in UserSettings, and keeps the service's
 * user id in step with it. The constructor restores a saved user, and setUser replaces it after
 * login. weiXinToken lives only in this object and is never written to settings.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.io.exception.JsonFormaterException;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueService;
import com.dormevio.zhiyue.android.api.model.meta.VoUserMe;
import com.dormevio.zhiyue.android.model.meta.user.User;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.UserSettings;
import com.dormevio.zhiyue.android.utils.json.JsonObjectMapper;
import com.dormevio.zhiyue.android.utils.json.JsonParser;
import com.dormevio.zhiyue.android.utils.json.JsonWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前登录的用户, 保存在 UserSettings 中, 服务端按 userId 识别
 */
public class UserManager {

	final ZhiyueService service;
	final UserSettings userSettings;
	User user;
	String weiXinToken;

	public UserManager(ZhiyueService service, UserSettings userSettings) {
		this.service = service;
		this.userSettings = userSettings;
		String saved = userSettings.getUser();
		// Any exception here leaves user null, so a corrupt saved value starts the app logged out
		// instead of crashing, and the service user id is not set. If the parser returned null,
		// the NullPointerException from getId is caught in the same way.
		try {
			if (StringUtils.isNotBlank(saved)) {
				user = JsonParser.getValueEx(saved, User.class);
				service.setUserId(user.getId());
			}
		} catch (Exception e) {
			user = null;
		}
	}

	public User getUser() {
		return user;
	}

	public void setUser(VoUserMe me) throws JsonFormaterException {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("id", me.getUserId());
		fields.put("name", me.getName());
		fields.put("avatar", me.getAvatar());
		// The shared object mapper's convertValue builds User from a map with id, name and avatar
		// keys, so those keys need to match User's property names.
		User loggedIn = JsonObjectMapper.getObjectMapper().convertValue(fields, User.class);
		// The user is saved to settings first, then the service is updated, then memory. If
		// writeValue throws, neither the service nor the in-memory user changes.
		userSettings.setUser(JsonWriter.writeValue(loggedIn));
		service.setUserId(loggedIn.getId());
		user = loggedIn;
	}

	/**
	 * Kept only in memory, so it is lost when the process ends.
	 */
	public void setWeiXinToken(String token) {
		this.weiXinToken = token;
	}

	public String getWeiXinToken() {
		return weiXinToken;
	}
}
