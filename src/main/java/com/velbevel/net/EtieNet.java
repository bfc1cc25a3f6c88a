/*
 * Builds form-encoded HTTP requests for one mobile-client API endpoint and returns the raw
 * response text to the caller. Each public API method fills a list of name/value pairs whose first
 * entry is a "function" key naming the server operation. Most lists then carry userName, password
 * and macCode, followed by that operation's own fields. The list goes to httpPost, which creates a
 * fresh client from the shared HttpParams, sends the form as UTF-8 and reads the body through
 * PostResponseHandler. sendSoftStat is the one path that uses httpGet instead. The class is a
 * lazily created singleton, so the host, timeouts and parameters are fixed when instance() first
 * runs.
 */
package com.velbevel.net;

import com.google.gson.JsonParseException;
import com.velbevel.common.SysConstant;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Holds no per-request state. Besides the constants, the only fields are the singleton reference
 * and the HttpParams written once in the constructor, so concurrent callers each get their own
 * client and their own form list.
 */
public class EtieNet
{
	/**
	 * Assigned only inside the synchronized instance(), so every caller sees the same object once
	 * it exists.
	 */
	private static EtieNet	etieNet;
	/**
	 * Read from the velbevel.server.host system property when the singleton is built, with the
	 * port and action path fixed. Setting the property after instance() first runs has no effect.
	 * Every POST and the pv GET go to this URL.
	 */
	private final String		SERVER_HOST								= "http://" + System.getProperty("velbevel.server.host", "203.0.113.10") + ":7070/api/mobileClientApi.action";
	
	/**
	 * Each FUNCTION_ constant is the value sent under the "function" form key, and that value
	 * selects the server operation. Renaming a constant changes nothing on the wire, but changing
	 * its string changes which server function is called, so the strings must stay exactly as
	 * written.
	 */
	private final String			FUNCTION_REGISTER						= "register";
	
	private final String			FUNCTION_LOGIN							= "login";
	
	private final String			FUNCTION_LIST_YT_THEME					= "listYtTheme";
	
	private final String			FUNCTION_LIST_YT_TOPIC					= "listYtTopic";
	
	private final String			FUNCTION_CHECK_NEW						= "checkNew";
	
	private final String			FUNCTION_SAVE_YT_COMMENT				= "saveYtComment";
	
	private final String			FUNCTION_SAVE_FAVORITE					= "saveFavorite";
	
	private final String			FUNCTION_SAVE_YT_TOPIC					= "saveYtTopic";
	
	private final String			FUNCTION_BIND_MOBILEANDEMAIL			= "bindMobileAndEmail";
	
	private final String			FUNCTION_ATTENTION_YT_TOPIC				= "listAttentionYtTopic";
	
	private final String			FUNCTION_AROUND_YT_TOPIC				= "listAroundYtTopic";
	
	/**
	 * Holds the same string as FUNCTION_GET_NEW_AREA_LIST. getAreaYtTopic and getNewAreaYtTopic
	 * therefore name the same server function and differ only in the fields they send: paging for
	 * one, maxTopicId for the other.
	 */
	private final String			FUNCTION_AREA_YT_TOPIC					= "listYtTopicByYtMapLibId";
	
	private final String			FUNCTION_AREA_LIST						= "listYtMapLib";
	
	private final String			FUNCTION_GET_USER_INFO					= "getUserInfo";
	
	private final String			FUNCTION_USER_YT_TOPIC					= "listYtTopicByUserId";
	
	private final String			FUNCTION_FAVORITE_YT_TOPIC				= "listFavoYtTopicByUserId";
	
	private final String			FUNCTION_SAVE_ATTENTION					= "saveAttention";
	
	private final String			FUNCTION_GET_COMMENT_LIST				= "getCommentList";
	
	private final String			FUNCTION_GET_YTTOPIC_COMMENT_LIST		= "getYtTopicCommentList";
	
	private final String			FUNCTION_GET_THEMET_YTTIPIC				= "getThemetYtTipic";
	
	private final String			FUNCTION_SAVE_NEW_NICK_NAME				= "saveNewNickName";
	
	private final String			FUNCTION_GET_NEW_TOPIC_LIST				= "getNewTopicList";
	
	private final String			FUNCTION_GET_NEW_ATTENTION_LIST			= "listNewAttentionYtTopic";
	
	private final String			FUNCTION_GET_NEW_AREA_LIST				= "listYtTopicByYtMapLibId";
	
	private final String			FUNCTION_GET_NEW_AROUND_LIST			= "listNewAroundYtTopic";
	
	private final String			FUNCTION_GET_ATTENTIONS_LIST			= "getListOfUserAttention";
	
	private final String			FUNCTION_MODIFY_USER_HEAD				= "modifyUserHead";
	
	private final String			FUNCTION_CANCEL_ATTENTION				= "cancelAttention";
	
	private final String			FUNCTION_CHECK_NEW_COMMENT				= "checkNewOfComment";
	
	private final String			FUNCTION_SHARE_TOPIC					= "shareTopic";
	
	private final String			FUNCTION_GET_TOPIC_STAT					= "getTopicStat";
	
	/**
	 * Public, so callers read it straight from the instance. Unlike SERVER_HOST, it is a fixed
	 * string with no system-property override.
	 */
	public final String		UPDATE_URL								= "http://update.example/VersionInfo.xml";
	
	// 连接超时
	private final int		CONNECTION_TIMEOUT						= 10 * 1000;
	
	// 通用的响应处理
	private ResponseHandler<String>	responseHandler					= new PostResponseHandler();
	
	/**
	 * Built once in the constructor and passed to every DefaultHttpClient, so any value set here
	 * changes the timeouts and encoding of every request.
	 */
	private HttpParams			params;
	
	/**
	 * Private, so instance() is the only way to obtain an object, and the constructor runs once
	 * per process.
	 */
	private EtieNet()
	{
		// 配置httpclient参数，请求版本为http1.1
		params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// 10 * 1000 = 10000 ms, so a host that does not accept the connection within ten seconds
		// fails the call with an IOException subtype.
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		// The same 10000 ms limit applies to each blocking read. A server that stalls mid-response
		// for longer than that fails the call rather than leaving the caller hanging.
		HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT);
		// 设定连接得编码格式
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		// Without this, a POST could first send an Expect: 100-continue header and wait for an
		// interim reply before sending the form body. With it off, headers and body go out
		// together.
		HttpProtocolParams.setUseExpectContinue(params, false);
	}
	
	/**
	 * The null check and the assignment run inside one synchronized method, so two threads calling
	 * at once still share a single instance. Every call takes the class lock, even after the
	 * instance exists.
	 */
	public synchronized static EtieNet instance()
	{
		if(etieNet == null)
		{
			etieNet = new EtieNet();
		}
		return etieNet;
	}
	
	// 获取浏览器客户端
	public DefaultHttpClient getHttpClient() throws UnknownHostException
	{
		// 创建一个浏览器端实例
		DefaultHttpClient httpclient = new DefaultHttpClient(params);
		// A new client per request means no connection is reused between calls. Whoever calls this
		// must shut down the client's connection manager when finished, as httpGet and httpPost
		// do.
		return httpclient;
	}
	
	/**
	 * Within this class, called only by sendSoftStat. Returns the body decoded as UTF-8 when the
	 * status is exactly 200. Any other status, including other 2xx codes such as 204, returns null
	 * without throwing.
	 */
	public String httpGet(String httpUrl) throws ClientProtocolException,
											HttpResponseException, JsonParseException,
											UnknownHostException, UnsupportedEncodingException,
											IOException
	{
		HttpClient client = getHttpClient();
		String result = null;
		HttpGet httpGet = new HttpGet(httpUrl);
		// No response handler is passed here, unlike in httpPost, so the status is checked by hand
		// below and the entity is read directly.
		HttpResponse response = client.execute(httpGet);
		if(response != null)
		{
			if(response.getStatusLine().getStatusCode() == 200)
			{
				// Reading the entity into a string consumes it fully, and that must happen before
				// the connection manager is shut down on the next step.
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		}
		// Releases the sockets of this one-off client, which cannot be used afterwards.
		client.getConnectionManager().shutdown();
		return result;
	}
	
	/**
	 * Sends form as an application/x-www-form-urlencoded POST body, with the pairs in list order.
	 * The result is what PostResponseHandler returns: the UTF-8 body for any status below 300, or
	 * null when the response has no entity. A status of 300 or above reaches the caller as an
	 * HttpResponseException carrying that code.
	 */
	public String httpPost(String httpUrl, List<NameValuePair> form)
				throws ClientProtocolException, HttpResponseException, JsonParseException,
						UnknownHostException, UnsupportedEncodingException, IOException
	{
		HttpClient client = getHttpClient();
		HttpPost httpPost = new HttpPost(httpUrl);
		// UTF-8 matters for non-ASCII values such as comment content or nick names. A Chinese
		// character, for instance, is sent as three percent-escaped bytes.
		httpPost.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		// The shared handler keeps no state, so one instance serves every concurrent call. Its
		// return value, or its exception, passes straight back to the API method.
		String result = client.execute(httpPost, responseHandler);
		client.getConnectionManager().shutdown();
		return result;
	}
	
	/**
	 * Identifies the caller by mobile rather than userName, alongside password and macCode.
	 * registerType is sent as its decimal string, so 2 becomes "2". checkNum travels as given.
	 */
	public String register(String mobile, String passWord, String macCode, int registerType, String checkNum)
				throws ClientProtocolException, HttpResponseException, JsonParseException,
				UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_REGISTER));
		form.add(new BasicNameValuePair("mobile", mobile));
		form.add(new BasicNameValuePair("password", passWord));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("type", Integer.toString(registerType)));
		form.add(new BasicNameValuePair("checkNum", checkNum));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * type and mode are sent as decimal strings. The server reply is returned untouched, so the
	 * caller must parse any user or session data out of it.
	 */
	public String login(String userName, String password, int type, String macCode, int mode) throws ClientProtocolException, JsonParseException, HttpResponseException, UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_LOGIN));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("type", Integer.toString(type)));
		form.add(new BasicNameValuePair("mode", Integer.toString(mode)));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * A paged list call. pageNum and pageSize go as decimal strings, so pageNum 1 and pageSize 20
	 * become "1" and "20". No range check is made here, so zero or negative values reach the
	 * server as given.
	 */
	public String getListYtTheme(String userName, String password, String macCode, int pageNum, int pageSize)
				throws ClientProtocolException, HttpResponseException, JsonParseException,
				UnknownHostException, UnsupportedEncodingException, IOException
	{
		
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_LIST_YT_THEME));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("pageNum", Integer.toString(pageNum)));
		form.add(new BasicNameValuePair("pageSize", Integer.toString(pageSize)));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Same paging fields as getListYtTheme, with userId added between the credentials and macCode.
	 */
	public String getListYtTopic(String userName, String password, String userId, String macCode, int pageNum, int pageSize)
			throws ClientProtocolException, HttpResponseException, JsonParseException,
			UnknownHostException, UnsupportedEncodingException, IOException
	{

		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_LIST_YT_TOPIC));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("pageNum", Integer.toString(pageNum)));
		form.add(new BasicNameValuePair("pageSize", Integer.toString(pageSize)));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Sends no paging fields, so the whole list comes back in one response. Note that userId is
	 * the last parameter here, unlike in several neighbouring methods.
	 */
	public String getAreaList(String userName, String password, String macCode, String userId) 
			throws ClientProtocolException, JsonParseException, HttpResponseException, UnknownHostException, UnsupportedEncodingException, IOException
	{
		
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_AREA_LIST));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("userId", userId));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Sends a bounding box as four strings under snake_case keys (min_latitude, max_latitude,
	 * min_longitude, max_longitude), while the other keys are camelCase. The coordinates pass
	 * through unparsed, so their format is whatever the caller supplies.
	 */
	public String getAreaYtTopic(String userName, String password, String userId, String macCode, int pageNum, int pageSize, String minLatitude, 
									String maxLatitude, String minLongitude, String maxLongitude) 
			throws ClientProtocolException, HttpResponseException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_AREA_YT_TOPIC));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("pageNum", Integer.toString(pageNum)));
		form.add(new BasicNameValuePair("pageSize", Integer.toString(pageSize)));
		form.add(new BasicNameValuePair("min_latitude", minLatitude));
		form.add(new BasicNameValuePair("max_latitude", maxLatitude));
		form.add(new BasicNameValuePair("min_longitude", minLongitude));
		form.add(new BasicNameValuePair("max_longitude", maxLongitude));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * The signature takes longitude before latitude, while the form adds latitude first. Each
	 * value is paired with its own key, so only swapped arguments at a call site would mix the two
	 * up.
	 */
	public String getAroundYtTopic(String userName, String password, String userId, String macCode, String longitude, String latitude, int pageNum, int pageSize) 
			throws ClientProtocolException, JsonParseException, HttpResponseException, UnknownHostException, UnsupportedEncodingException, IOException
	{
		
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_AROUND_YT_TOPIC));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("latitude", latitude));
		form.add(new BasicNameValuePair("longitude", longitude));
		form.add(new BasicNameValuePair("pageNum", Integer.toString(pageNum)));
		form.add(new BasicNameValuePair("pageSize", Integer.toString(pageSize)));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * searchWord is sent as given, together with the paging fields and userId.
	 */
	public String getAttentionYtTopic(String userName, String password, String macCode, String userId, String searchWord, 
			int pageNum, int pageSize) 
					throws ClientProtocolException, JsonParseException, HttpResponseException, UnknownHostException, UnsupportedEncodingException, IOException
	{
		
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_ATTENTION_YT_TOPIC));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("searchWord", searchWord));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("pageNum", Integer.toString(pageNum)));
		form.add(new BasicNameValuePair("pageSize", Integer.toString(pageSize)));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Sends email, mobile and checkNum in one request, each as given, along with the credentials
	 * and userId.
	 */
	public String bindMobile(String userName, String password, String macCode, String userId, String email, String mobile, String checkNum) 
			throws ClientProtocolException, HttpResponseException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException
	{
		
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_BIND_MOBILEANDEMAIL));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("email", email));
		form.add(new BasicNameValuePair("mobile", mobile));
		form.add(new BasicNameValuePair("checkNum", checkNum));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Carries only the credentials and lastTopicId. Unlike most calls, it sends no userId.
	 */
	public String checkTopicNew(String userName, String password, String macCode, String lastTopicId)
				throws ClientProtocolException, JsonParseException, HttpResponseException,
				UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_CHECK_NEW));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("lastTopicId", lastTopicId));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Same shape as getUserYtTopic, with only the function value differing.
	 */
	public String getFavoriteYtTopic(String userName, String password, String macCode, String userId, int pageNum, int pageSize)
				throws ClientProtocolException, HttpResponseException, JsonParseException,
				UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_FAVORITE_YT_TOPIC));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("pageNum", Integer.toString(pageNum)));
		form.add(new BasicNameValuePair("pageSize", Integer.toString(pageSize)));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Sends the credentials plus the userId whose information is requested. There are no paging
	 * fields.
	 */
	public String getUserInfo(String userName, String password, String macCode, String userId) 
			throws ClientProtocolException, JsonParseException, HttpResponseException, UnknownHostException, UnsupportedEncodingException, IOException
	{
		
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_GET_USER_INFO));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("userId", userId));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * The signature takes topicId before userId, while the form adds userId first. Callers must
	 * follow the signature order, because both values are strings and a swap would not fail to
	 * compile.
	 */
	public String addFavorite(String userName, String password, String macCode, String topicId, String userId)
				throws ClientProtocolException, HttpResponseException, JsonParseException,
				UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_SAVE_FAVORITE));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("topicId", topicId));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Sends exactly the same fields as cancelAttention. Only the function value tells the server
	 * whether to add or remove attUserId for userId.
	 */
	public String addAttention(String userName, String password, String macCode, String userId, String attUserId)
				throws ClientProtocolException, HttpResponseException, JsonParseException,
				UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_SAVE_ATTENTION));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("attUserId", attUserId));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * content is sent as given. Its non-ASCII characters are encoded as UTF-8 by httpPost.
	 */
	public String sendComment(String userName, String password, String macCode, String userId, String topicId, String content)
				throws ClientProtocolException, HttpResponseException, JsonParseException,
				UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_SAVE_YT_COMMENT));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("topicId", topicId));
		form.add(new BasicNameValuePair("content", content));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Builds the largest form in the class, with attachType sent as a decimal string. "source"
	 * comes from SysConstant.SOURCE rather than from an argument, making it the only field here
	 * that the caller does not supply.
	 */
	public String sendYtTopic(String userName, String password,
			String userId, String macCode, String fwTopicId,
			String title, String content, int attachType, 
			String attach, String orignalId, String latitude, String longitude)
				throws ClientProtocolException, HttpResponseException, JsonParseException,
				UnknownHostException, UnsupportedEncodingException, IOException
				{
					List<NameValuePair> form = new ArrayList<NameValuePair>();
					form.add(new BasicNameValuePair("function", FUNCTION_SAVE_YT_TOPIC));
					form.add(new BasicNameValuePair("userName", userName));
					form.add(new BasicNameValuePair("password", password));
					form.add(new BasicNameValuePair("macCode", macCode));
					form.add(new BasicNameValuePair("userId", userId));
					form.add(new BasicNameValuePair("fwTopicId", fwTopicId));
					form.add(new BasicNameValuePair("title", title));
					form.add(new BasicNameValuePair("content", content));
					form.add(new BasicNameValuePair("attachType", Integer.toString(attachType)));
					form.add(new BasicNameValuePair("attach", attach));
					form.add(new BasicNameValuePair("orignalId", orignalId));
					form.add(new BasicNameValuePair("latitude", latitude));
					form.add(new BasicNameValuePair("longitude", longitude));
					form.add(new BasicNameValuePair("source", SysConstant.SOURCE));
					String result = httpPost(SERVER_HOST, form);
					return result;
	}
	
	/**
	 * Paged like the other list calls. The userId here is both the requester and the owner whose
	 * topics are listed, because no second user id is sent.
	 */
	public String getUserYtTopic(String userName, String password, String macCode, String userId, int pageNum, int pageSize)
				throws ClientProtocolException, HttpResponseException, JsonParseException,
				UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_USER_YT_TOPIC));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("pageNum", Integer.toString(pageNum)));
		form.add(new BasicNameValuePair("pageSize", Integer.toString(pageSize)));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Same paging fields as getUserYtTopic, but it names the comment-list function.
	 */
	public String getUserComment(String userName, String password, String macCode, String userId, int pageNum, int pageSize)
				throws ClientProtocolException, HttpResponseException, JsonParseException,
				UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_GET_COMMENT_LIST));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("pageNum", Integer.toString(pageNum)));
		form.add(new BasicNameValuePair("pageSize", Integer.toString(pageSize)));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Adds topicId to the usual paging fields, so comments are requested for one topic at a time.
	 */
	public String getYtTopicComment(String userName, String password, String macCode, String userId, String topicId, int pageNum, int pageSize)
				throws ClientProtocolException, HttpResponseException, JsonParseException,
				UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_GET_YTTOPIC_COMMENT_LIST));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("topicId", topicId));
		form.add(new BasicNameValuePair("pageNum", Integer.toString(pageNum)));
		form.add(new BasicNameValuePair("pageSize", Integer.toString(pageSize)));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * themeName is sent as given, together with the paging fields.
	 */
	public String getThemeYtTopic(String userName, String password, 
									String macCode, String userId, String themeName, int pageNum, int pageSize)
				throws ClientProtocolException, HttpResponseException, JsonParseException,
				UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_GET_THEMET_YTTIPIC));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("themeName", themeName));
		form.add(new BasicNameValuePair("pageNum", Integer.toString(pageNum)));
		form.add(new BasicNameValuePair("pageSize", Integer.toString(pageSize)));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
		
		/**
		 * newNickName is sent under the key "nickName", not under the parameter's name.
		 */
		public String modifyNickName(String userName, String password, String macCode, String userId, String newNickName)
					throws ClientProtocolException, HttpResponseException, JsonParseException,
					UnknownHostException, UnsupportedEncodingException, IOException
		{
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("function", FUNCTION_SAVE_NEW_NICK_NAME));
			form.add(new BasicNameValuePair("userName", userName));
			form.add(new BasicNameValuePair("password", password));
			form.add(new BasicNameValuePair("macCode", macCode));
			form.add(new BasicNameValuePair("userId", userId));
			form.add(new BasicNameValuePair("nickName", newNickName));
			String result = httpPost(SERVER_HOST, form);
			return result;
		}
		
	/**
	 * Replaces pageNum and pageSize with maxTopicId. getNewAttentionList, getNewAreaYtTopic and
	 * getNewAroundYtTopic follow the same pattern.
	 */
	public String getNewTopicList(String userName, String password, 
			String macCode, String userId, String maxTopicId)
				throws ClientProtocolException, HttpResponseException, JsonParseException,
				UnknownHostException, UnsupportedEncodingException, IOException
	{
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("function", FUNCTION_GET_NEW_TOPIC_LIST));
			form.add(new BasicNameValuePair("userName", userName));
			form.add(new BasicNameValuePair("password", password));
			form.add(new BasicNameValuePair("macCode", macCode));
			form.add(new BasicNameValuePair("userId", userId));
			form.add(new BasicNameValuePair("maxTopicId", maxTopicId));
			String result = httpPost(SERVER_HOST, form);
			return result;
	}
		
	/**
	 * Sends only the credentials and userId, with no paging, so the whole attention list comes
	 * back in one reply.
	 */
	public String getAttentionedList(String userName, String password, 
			String macCode, String userId)
					throws ClientProtocolException, HttpResponseException, JsonParseException,
					UnknownHostException, UnsupportedEncodingException, IOException
	{
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("function", FUNCTION_GET_ATTENTIONS_LIST));
			form.add(new BasicNameValuePair("userName", userName));
			form.add(new BasicNameValuePair("password", password));
			form.add(new BasicNameValuePair("macCode", macCode));
			form.add(new BasicNameValuePair("userId", userId));
			String result = httpPost(SERVER_HOST, form);
			return result;
	}
	
	/**
	 * userHeadPath is sent as a plain string. This call uploads no file bytes.
	 */
	public String modifyUserHead(String userName, String password, 
			String macCode, String userId, String userHeadPath)
					throws ClientProtocolException, HttpResponseException, JsonParseException,
					UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_MODIFY_USER_HEAD));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("userHeadPath", userHeadPath));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Mirrors addAttention field for field. Only the function value differs.
	 */
	public String cancelAttention(String userName, String password, 
			String macCode, String userId, String attUserId)
					throws ClientProtocolException, HttpResponseException, JsonParseException,
					UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_CANCEL_ATTENTION));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("attUserId", attUserId));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * lastTime becomes its decimal string through concatenation with "", so 1500L is sent as
	 * "1500" and a negative value keeps its minus sign.
	 */
	public String checkNewComment(String userName, String password, 
			String macCode, String userId, long lastTime)
					throws ClientProtocolException, HttpResponseException, JsonParseException,
					UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_CHECK_NEW_COMMENT));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("lastTime", lastTime+""));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Sends only the function and the caller's identity. No topic id is part of this form.
	 */
	public String shareTopic(String userName, String password, 
			String macCode, String userId)
					throws ClientProtocolException, HttpResponseException, JsonParseException,
					UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_SHARE_TOPIC));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("userId", userId));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Combines searchWord with maxTopicId in place of paging, like getAttentionYtTopic without
	 * pageNum and pageSize.
	 */
	public String getNewAttentionList(String userName, String password, 
			String macCode, String userId, String searchWord, String maxTopicId)
					throws ClientProtocolException, HttpResponseException, JsonParseException,
					UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_GET_NEW_ATTENTION_LIST));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("searchWord", searchWord));
		form.add(new BasicNameValuePair("maxTopicId", maxTopicId));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Uses the same function string and bounding-box keys as getAreaYtTopic, but sends maxTopicId
	 * instead of pageNum and pageSize.
	 */
	public String getNewAreaYtTopic(String userName, String password, String userId, String macCode, String minLatitude, String maxLatitude, String minLongitude, String maxLongitude, String maxTopicId) 
			throws ClientProtocolException, HttpResponseException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_GET_NEW_AREA_LIST));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("min_latitude", minLatitude));
		form.add(new BasicNameValuePair("max_latitude", maxLatitude));
		form.add(new BasicNameValuePair("min_longitude", minLongitude));
		form.add(new BasicNameValuePair("max_longitude", maxLongitude));
		form.add(new BasicNameValuePair("maxTopicId", maxTopicId));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Same point fields as getAroundYtTopic, with longitude again before latitude in the
	 * signature, but maxTopicId replaces paging.
	 */
	public String getNewAroundYtTopic(String userName, String password, String userId, String macCode, String longitude, String latitude, String maxTopicId) 
			throws ClientProtocolException, JsonParseException, HttpResponseException, UnknownHostException, UnsupportedEncodingException, IOException
	{
		
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_GET_NEW_AROUND_LIST));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("latitude", latitude));
		form.add(new BasicNameValuePair("longitude", longitude));
		form.add(new BasicNameValuePair("maxTopicId", maxTopicId));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Note the signature order here: userId before macCode, which differs from getUserInfo and
	 * several others.
	 */
	public String getTopicStat(String userName, String password, String userId, String macCode, String topicId)
				throws ClientProtocolException, JsonParseException, HttpResponseException,
				UnknownHostException, UnsupportedEncodingException, IOException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("function", FUNCTION_GET_TOPIC_STAT));
		form.add(new BasicNameValuePair("userName", userName));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("macCode", macCode));
		form.add(new BasicNameValuePair("topicId", topicId));
		String result = httpPost(SERVER_HOST, form);
		return result;
	}
	
	/**
	 * Builds a GET URL by appending "?function=pv&s=" and value to SERVER_HOST, which has no query
	 * of its own. A value of "abc" gives ...mobileClientApi.action?function=pv&s=abc. value is
	 * appended as given, so it must already be valid in a query string. Per httpGet, any status
	 * other than 200 returns null.
	 */
	public String sendSoftStat(String value)
			throws HttpResponseException, ClientProtocolException, JsonParseException,
			UnknownHostException, UnsupportedEncodingException, IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append(SERVER_HOST);
		sb.append("?function=pv&s=").append(value);
		String result = httpGet(sb.toString());
		return result;
	}
	/**
	 * A non-static inner class with no fields. The single instance held in responseHandler is
	 * reused by every httpPost call.
	 */
	class PostResponseHandler implements ResponseHandler<String>
	{

		@Override
		public String handleResponse(HttpResponse response) throws HttpResponseException,
				IOException
		{
			StatusLine statusLine = response.getStatusLine();
			// Any status of 300 or above that reaches the handler becomes an exception. A 404, for
			// example, throws HttpResponseException with status 404 and the server's reason
			// phrase. Codes below 300 fall through to reading the body.
			if(statusLine.getStatusCode() >= 300)
			{
				throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
			}
			
			HttpEntity entity = response.getEntity();
			// A response with no entity yields null rather than an empty string, so callers of
			// httpPost and of every API method must handle null.
			return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
		}
		
	};

}
