/*
 * Turns the text that EtieNet returns for each server call into results the app can use: raw
 * strings, true/false for status replies, typed lists decoded by Gson, or a single record. Every
 * public method forwards its arguments to the matching EtieNet method and then reads the reply.
 * Network and parse failures are not caught here; they leave as the declared exceptions. Status
 * replies are compared with SUCC and FAIL, and list replies are decoded as JSON arrays into
 * LinkedLists. login and modifyUserHead also store the returned user through CommonUtil and
 * PreManager, and sendSoftStat records its outcome in PreManager.
 */
package com.velbevel.net;

import android.app.Activity;
import android.content.Context;

import com.velbevel.R;
import com.velbevel.common.CommonUtil;
import com.velbevel.common.PreManager;
import com.velbevel.data.Area;
import com.velbevel.data.CommentItem;
import com.velbevel.data.MessageComment;
import com.velbevel.data.MessageItem;
import com.velbevel.data.ShareTopic;
import com.velbevel.data.Theme;
import com.velbevel.data.TopicStat;
import com.velbevel.data.UserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class JsonHelper {
	/**
	 * One Gson is shared by every method of the singleton; Gson keeps no per-call state, so the
	 * same instance serves every decode.
	 */
	private Gson gson;
	/**
	 * Created lazily in instance() and null until the first call.
	 */
	private static JsonHelper jsonHelper;
	
	public static final String SUCC = "succ";//返回状态成功
	public static final String FAIL = "fail";//返回状态失败
	public static final String EXIST = "exist";//返回状态存在
	
	/**
	 * Private, so instance() is the only way to obtain an object.
	 */
	private JsonHelper(){
		gson = new Gson();
	}
	
	/**
	 * Synchronized so that two threads calling at once cannot both see null and build separate
	 * objects. After the first call it always returns the same object.
	 */
	public static synchronized JsonHelper instance(){
		if(jsonHelper == null){
			jsonHelper = new JsonHelper();
		}
		return jsonHelper;
	}
	
	//登录
	public boolean login(Activity activity,String mobile,String password,int type,String macCode,int mode)
			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
		// Any reply other than null or FAIL is treated as the user record, so a successful login
		// must come back as a JSON object.
		String text = EtieNet.instance().login(mobile, password, type, macCode,mode);
		if(text == null){
			return false;
		}else if(text.equals(FAIL)){
			return false;
		}
		
		JsonParser parser = new JsonParser();
		// The cast expects a top-level object: a JSON array or primitive throws
		// ClassCastException, and text that is not JSON throws JsonParseException.
		JsonObject jsonObject = (JsonObject)parser.parse(text);
		UserInfo user = gson.fromJson(jsonObject, UserInfo.class);
		if(user != null){
			// Saves the whole record and also its id and nick_name separately, so later code can
			// read the logged-in user from preferences without parsing again.
			CommonUtil.saveLoginUser(activity, user);
			PreManager.instance().saveUserId(activity, user.id);
			PreManager.instance().saveUserNickname(activity, user.nick_name);
		}
		// True means a reply was parsed and stored, not that any particular field was present.
		return true;
	}
	//注册
	public String register(String mobile,String password,String macCode,int registerType,String checkNum)
			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
		// Returns the server text unchanged; callers compare it with the status constants above
		// themselves.
		String json = EtieNet.instance().register(mobile, password, macCode, registerType, checkNum);
		return json;
	}
	//收藏晒客
	public String addFavorite(String mobile, String password, String macCode, String topicId, String userId)
			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
		String json = EtieNet.instance().addFavorite(mobile, password, macCode, topicId, userId);
		return json;
		
	}
	//添加关注
	public boolean addAttention(String mobile, String password, String macCode, String userId, String attentionUserId)
			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
		String json = EtieNet.instance().addAttention(mobile, password, macCode, userId, attentionUserId);
		// Only the exact text SUCC counts as success. null, FAIL or any other reply all give false
		// with no distinction between them.
		if(json != null && json.equals(SUCC)){
			return true;
		}else{
			return false;
		}
	}
	
	//已收藏晒客查询
	public List<MessageItem> getFavorite(String mobile, String password, String macCode, String userId, int pageIndex, int pageSize)
			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
		String json = EtieNet.instance().getFavoriteYtTopic(mobile, password, macCode, userId, pageIndex, pageSize);

		// The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
		// builds MessageItem objects rather than plain maps. A null reply yields null rather than
		// an empty list. A reply that is not a JSON array, such as FAIL, makes Gson throw
		// JsonParseException.
		List<MessageItem> listItem = gson.fromJson(json,new TypeToken<LinkedList<MessageItem>>() {}.getType());
		return listItem;
		
	}
	
	//用户晒客列表查询
	public List<MessageItem> getHome(String mobile, String password, String macCode, String userId, int pageIndex, int pageSize)
			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
		String json = EtieNet.instance().getUserYtTopic(mobile, password, macCode, userId, pageIndex, pageSize);
		List<MessageItem> listItem = gson.fromJson(json,new TypeToken<LinkedList<MessageItem>>() {}.getType());
		return listItem;
	}
	
	//发表新晒客
	public boolean sendMessage(String mobile, String password, String userId, String macCode,
			String fwTopicId, String title, String content, int attachType, String attach, String originalId,String latitude,String longitude)
			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
		
		String json = EtieNet.instance().sendYtTopic(mobile, password, userId, macCode, fwTopicId, title, content, attachType, attach, originalId, latitude, longitude);
		// Same rule as addAttention: the post counts as sent only when the reply is exactly SUCC.
		if(json !=null && json.equals(SUCC)){
			return true;
		}else{
			return false;
		}
		
	}
	
	//发表评论
	public boolean sendComment(String mobile,String password,String macCode,String userId,String topicId,String content)
			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
		
		String json = EtieNet.instance().sendComment(mobile, password, macCode, userId, topicId, content);
		
		if(json != null && json.equals(SUCC)){
			return true;
		}else{
			return false;
		}
		
	}
	
  	
  	//我的晒客列表查询
  	public List<MessageItem> getListYtTopic(String mobile,String password,String userId,String macCode , int pageIndex, int pageSize)
  			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		String json = EtieNet.instance().getListYtTopic(mobile, password, userId, macCode, pageIndex, pageSize);

  		List<MessageItem> listMessage = gson.fromJson(json,new TypeToken<LinkedList<MessageItem>>() {}.getType());
  		return listMessage;
  		
  	}
   	
  	//热点话题查询
  	public List<Theme> getListYtTheme(String mobile, String password, String macCode, int pageIndex, int pageSize)
  			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		String json = EtieNet.instance().getListYtTheme(mobile, password, macCode, pageIndex, pageSize);

		// Same decoding as the message lists, with Theme as the element type; an empty JSON array
		// gives an empty list, not null.
		List<Theme> listTheme = gson.fromJson(json,new TypeToken<LinkedList<Theme>>() {}.getType());
		return listTheme;
		
  	}
  	
  	//热点晒客查询(附近)
  	public List<MessageItem> getAroundYtTheme(String mobile, String password, String 
  			userId, String macCode, String longitude, String latitude, int pageIndex, int pageSize)
  			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		// Longitude is passed before latitude, in the same order as this method's parameters.
  		String json = EtieNet.instance().getAroundYtTopic(mobile, password, userId, macCode, longitude, latitude, pageIndex, pageSize);

		List<MessageItem> listMessage = gson.fromJson(json,new TypeToken<LinkedList<MessageItem>>() {}.getType());
		return listMessage;
		
  	}
  	
  	//我的关注晒客列表查询
  	public List<MessageItem> getAttentionYtTopic(String mobile, String password, String macCode, String userId, String searchWord, int pageIndex, int pageSize)
  			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		String json = EtieNet.instance().getAttentionYtTopic(mobile, password, macCode, userId, searchWord, pageIndex, pageSize);

		List<MessageItem> listMessage = gson.fromJson(json,new TypeToken<LinkedList<MessageItem>>() {}.getType());
		return listMessage;
		
  	}
  	//我的的单条发言的回复列表
  	public List<CommentItem> getYtTopicComment(String mobile, String password, String  macCode, String userId, String topicId, int pageIndex, int pageSize)
  			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		String json = EtieNet.instance().getYtTopicComment(mobile, password, macCode, userId, topicId, pageIndex, pageSize);

		// Each element becomes a CommentItem; the page is whatever the server returned for
		// pageIndex and pageSize, with no size check here.
		List<CommentItem> listComment = gson.fromJson(json,new TypeToken<LinkedList<CommentItem>>() {}.getType());
		return listComment;
  	}
  	//我的所有评论
  	public List<MessageComment> getUserComment(String mobile, String password, String macCode, String userId, int pageIndex, int pageSize)
  			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		String json = EtieNet.instance().getUserComment(mobile, password, macCode, userId, pageIndex, pageSize);

		List<MessageComment> listComment = gson.fromJson(json,new TypeToken<LinkedList<MessageComment>>() {}.getType());
		return listComment;
  	}
  	//查询区域
  	public List<Area> getAreaList(String mobile, String password, String macCode, String userId)
  			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		String json = EtieNet.instance().getAreaList(mobile, password, macCode, userId);

  		List<Area> listArea = gson.fromJson(json,new TypeToken<LinkedList<Area>>() {}.getType());
		return listArea;
  	}
  	//区域晒客查询
  	public List<MessageItem> getAreaTopicList(String mobile, String password, String 
  			userId, String macCode, int pageIndex, int pageSize,String minLat,String maxLat,String minLong,String maxLong)
  			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		// The four bounds describe a latitude/longitude box and are forwarded as strings, with no
  		// range or order check here.
  		String json = EtieNet.instance().getAreaYtTopic(mobile, password, userId, macCode, pageIndex, pageSize,minLat,
  				maxLat,minLong,maxLong);

  		List<MessageItem> listMessage = gson.fromJson(json,new TypeToken<LinkedList<MessageItem>>() {}.getType());
		return listMessage;
  	}
  	
	//根据主题名查询主题消息
	public List<MessageItem> getThemeYtTopic(String mobile, String password, String  macCode, String userId, String themeName, int pageIndex, int pageSize)
			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
		String json = EtieNet.instance().getThemeYtTopic(mobile, password, macCode, userId, themeName, pageIndex, pageSize);
		List<MessageItem> listMessage = gson.fromJson(json,new TypeToken<LinkedList<MessageItem>>() {}.getType());
		return listMessage;
	}
  	
  	public String modifyNickName(String mobile, String password, String macCode, String userId, String nickName)
  			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		// The raw reply is returned, so the caller decides whether the rename succeeded.
  		String json = EtieNet.instance().modifyNickName(mobile, password, macCode, userId, nickName);
		return json;
  	}
  	//判断服务器端是否有当前最新信息
  	public boolean checkNewTopic(String mobile, String password, String macCode, String lastTopicId)
  			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
		
		// lastTopicId is forwarded as is. Only the exact reply SUCC gives true; any other reply,
		// including null, reads as nothing new.
		String json = EtieNet.instance().checkTopicNew(mobile, password, macCode, lastTopicId);
		if(json != null && json.equals(SUCC)){
			return true;
		}else{
			return false;
		}
  	}
  	
  	//新晒客列表查询
	public List<MessageItem> getNewTopicList(String userName, String password, String macCode, String userId, String topicId)
			throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
		String json = EtieNet.instance().getNewTopicList(userName, password, macCode, userId, topicId);

		List<MessageItem> listItem = gson.fromJson(json,new TypeToken<LinkedList<MessageItem>>() {}.getType());
		return listItem;
		
	}
  	
  	//获取关注列表
  	public List<String> getAttentionedList(String mobile, String password, String 
  			macCode, String userId) throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		String json = EtieNet.instance().getAttentionedList(mobile, password, macCode, userId);

  		// Decodes a JSON array of strings; for example ["12","34"] becomes a two-element
  		// LinkedList.
  		List<String> listAttention = gson.fromJson(json,new TypeToken<LinkedList<String>>() {}.getType());
		return listAttention;
  	}
  	
  	//取得版本升级号
  	public String getUpdate() throws HttpResponseException, ClientProtocolException, SocketException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		// Returns the raw text fetched from UPDATE_URL. UpdateHandler.parseUpdateXML reads it as
  		// XML, so nothing is decoded here.
  		return EtieNet.instance().httpGet(EtieNet.instance().UPDATE_URL);
  	}
  	
  	//绑定手机
  	public String bindMobile(String mobile, String password, String macCode, String userId,String email,String bindMobile,String verify)
  			throws HttpResponseException, ClientProtocolException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		String json = EtieNet.instance().bindMobile(mobile, password, macCode, userId, email, bindMobile, verify);
		return json;
  	}
  	
  	//修改头像
  	public boolean modifyUserHead(Activity activity,String mobile, String password, String macCode, String userId,String headImg)
  			throws HttpResponseException, ClientProtocolException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		String json = EtieNet.instance().modifyUserHead(mobile, password, macCode, userId, headImg);
  		// Unlike login, the reply must start with "{" before parsing, so a status string such as
  		// FAIL returns false instead of throwing.
  		if(json == null || !json.startsWith("{")){
  			return false;
  		}
		JsonParser parser = new JsonParser();
		JsonObject jsonObject = (JsonObject)parser.parse(json);
		UserInfo user = gson.fromJson(jsonObject, UserInfo.class);
		if(user != null){
			// Stores the returned user the same way login does, so the saved user data matches the
			// server's latest reply.
			CommonUtil.saveLoginUser(activity, user);
			PreManager.instance().saveUserId(activity, user.id);
			PreManager.instance().saveUserNickname(activity, user.nick_name);
		}
		return true;
  	}
  	
  	//取消关注
  	public boolean cancelAttention(String mobile, String password, String macCode, String userId,String attentionUserId)
  			throws HttpResponseException, ClientProtocolException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		String json = EtieNet.instance().cancelAttention(mobile, password, macCode, userId, attentionUserId);
  		// Only the exact reply SUCC counts as a removed attention; anything else, including null,
  		// gives false.
  		if(json != null && json.equals(SUCC)){
  			return true;
  		}else{
  			return false;
  		}
  	}
  	
  	//最新评论统计
	public String checkNewComment(String mobile, String password, String macCode, String userId,long time)
  			throws HttpResponseException, ClientProtocolException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		// time is sent as a long; the raw reply is returned for the caller to interpret.
  		String json = EtieNet.instance().checkNewComment(mobile, password, macCode, userId, time);
  		return json;
  	}
  	
  	//分享统计
  	public ShareTopic shareTopic(String mobile, String password, String macCode, String userId)
  			throws HttpResponseException, ClientProtocolException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		String json = EtieNet.instance().shareTopic(mobile, password, macCode, userId);
  		if(json != null){
  			// The server replies with an array, but only its first element is used. A null reply
  			// and an empty array both give null.
  			List<ShareTopic> listShare = gson.fromJson(json,new TypeToken<LinkedList<ShareTopic>>() {}.getType());
  			if(listShare != null && listShare.size() > 0){
  				return listShare.get(0);
  			}else{
  				return null;
  			}
  		}else{
  			return null;
  		}
  	}
  	
  	//关注新晒客查询
  	public List<MessageItem> getNewAttentionList(String mobile, String password, String 
  			macCode, String userId,String searchWord,String maxTopicId) throws HttpResponseException, ClientProtocolException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		// No paging here, unlike getAttentionYtTopic: only searchWord and maxTopicId are forwarded
  		// along with the credentials.
  		String json = EtieNet.instance().getNewAttentionList(mobile, password, macCode, userId, searchWord, maxTopicId);

  		List<MessageItem> listMessage = gson.fromJson(json,new TypeToken<LinkedList<MessageItem>>() {}.getType());
		return listMessage;
  	}
  	
  	
  	//区域新晒客查询
  	public List<MessageItem> getNewAreaList(String mobile, String password, String 
  			userId, String macCode,String minLat,String maxLat,String minLong,String maxLong,String maxTopicId) 
  					throws HttpResponseException, ClientProtocolException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		String json = EtieNet.instance().getNewAreaYtTopic(mobile, password, userId, macCode, minLat, maxLat, minLong, maxLong,maxTopicId);

  		List<MessageItem> listMessage = gson.fromJson(json,new TypeToken<LinkedList<MessageItem>>() {}.getType());
		return listMessage;
  	}
  	
  	//附近新晒客查询
  	public List<MessageItem> getNewAroundList(String mobile, String password, String 
  			userId, String macCode, String longitude, String latitude,String maxTopicId) 
  					throws HttpResponseException, ClientProtocolException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		String json = EtieNet.instance().getNewAroundYtTopic(mobile, password, userId, macCode, longitude, latitude,maxTopicId);

  		List<MessageItem> listMessage = gson.fromJson(json,new TypeToken<LinkedList<MessageItem>>() {}.getType());
		return listMessage;
  	}
  	
  	//晒客或评论被转或评论统计
  	public TopicStat getTopicStat(String mobile,String password,String macCode,String userId,String yttopicId)
  			throws HttpResponseException, ClientProtocolException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
		// userId is passed before macCode, the reverse of this method's own parameter order, and
		// EtieNet receives them in that order.
		String json = EtieNet.instance().getTopicStat(mobile,password,userId,macCode,yttopicId);
		if(json != null){
  			// As in shareTopic, only the first element of the returned array is used; null or an
  			// empty array gives null.
  			List<TopicStat> listStat = gson.fromJson(json,new TypeToken<LinkedList<TopicStat>>() {}.getType());
  			if(listStat != null && listStat.size() > 0){
  				return listStat.get(0);
  			}else{
  				return null;
  			}
  		}else{
  			return null;
  		}
  	}
  	
  	//软件安装统计
  	public void sendSoftStat(Context context) throws HttpResponseException, ClientProtocolException, JsonParseException, UnknownHostException, UnsupportedEncodingException, IOException{
  		// Builds the comma-separated payload: channel id, IMEI, phone number, the literal 2 and a
  		// digest, in that order.
  		StringBuilder strMd5 = new StringBuilder();
  		strMd5.append(context.getString(R.string.channel_id)).append(",");
  		// The IMEI is lowercased before use, so both the payload and the digest carry the
  		// lowercased form.
  		strMd5.append(CommonUtil.getIMEI(context).toLowerCase()).append(",");
  		strMd5.append(CommonUtil.getPhoneNumber(context)).append(",");
  		strMd5.append("2").append(",");
  		// The digest covers the fields with every comma removed, followed by the soft_key string.
  		// Example: channel c1, IMEI ab and phone 13 give c1,ab,13,2, so the MD5 input is c1ab132
  		// followed by soft_key. Commas inside any field are also removed from the digest input.
  		String md5 = CommonUtil.MD5(strMd5.toString().replace(",", "")+context.getString(R.string.soft_key));
  		// The digest follows the comma left after the 2 field, giving c1,ab,13,2,<digest>.
  		strMd5.append(md5);
  		
  		String result = EtieNet.instance().sendSoftStat(strMd5.toString());
  		// Only the exact reply 1 records a successful report. null or any other reply stores
  		// false, replacing an earlier true.
  		if(result != null && result.equals("1")){
  			PreManager.instance().saveSoftStat(context, true);
  		}else{
  			PreManager.instance().saveSoftStat(context, false);
  		}
  	}
}
