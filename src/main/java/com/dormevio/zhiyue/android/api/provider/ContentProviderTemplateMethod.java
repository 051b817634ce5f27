/*
 * Template for loading data with a local store as a fallback. Subclasses supply fetching, parsing,
 * storing and reading, and execute decides the order. With LOCAL_FIRST, or with no network,
 * non-blank stored content is parsed and returned. Otherwise, when a network is available, content
 * is fetched, parsed and then stored. With no network and nothing stored, execute throws
 * NetworkUnusableException, naming getFileType in the message.
 */
package com.dormevio.zhiyue.android.api.provider;

import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.StringUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Reads content from the local store or the server, parses it, and keeps what the server sent.
 */
public abstract class ContentProviderTemplateMethod<T> {

	/**
	 * LOCAL_FIRST tries the store before the network. REMOTE_FIRST uses the network whenever one
	 * is available and reads the store only when offline.
	 */
	public enum ExcuteType {
		LOCAL_FIRST, REMOTE_FIRST
	}

	private final SystemManagers systemManagers;

	public ContentProviderTemplateMethod(SystemManagers systemManagers) {
		this.systemManagers = systemManagers;
	}

	protected abstract String getContentFromInternet() throws HttpException;

	protected abstract T parseContent(String content) throws DataParserException;

	protected abstract void storeContent(String content) throws IOException;

	protected abstract String readContentFromStore() throws IOException;

	protected abstract String getFileType();

	public T execute(ExcuteType type) throws HttpException, DataParserException, NetworkUnusableException,
			IOException {
		boolean network = systemManagers.isNetworkAvailable();
		// With REMOTE_FIRST and no network the store is still tried, so offline reads work for
		// both types.
		if (type == ExcuteType.LOCAL_FIRST || !network) {
			String local = readContentFromStore();
			if (StringUtils.isNotBlank(local))
				return parseContent(local);
		}
		if (!network)
			throw new NetworkUnusableException("no network to load " + getFileType());
		// With a network, a failed fetch throws HttpException straight to the caller; the store is
		// not tried as a fallback.
		String content = getContentFromInternet();
		// Parsing runs before storing. Content that fails to parse throws DataParserException and
		// never overwrites the stored copy.
		T result = parseContent(content);
		storeContent(content);
		return result;
	}
}
