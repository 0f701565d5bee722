/*
 * Holds the server addresses the app requests. server comes from the system property
 * newfreader.server, with a fixed default. host adds "/mobilereader/". Most endpoints append a
 * ".do?" path to host so callers can add query parameters. All values are computed once when the
 * class loads, so changing the property afterwards has no effect.
 */
package com.f.newfreader.utils;

/**
 * 请求地址的管理类
 * 
 * 
 */

public class Urls {

	/** 服务器地址，可由系统属性 newfreader.server 指定 */
	public final static String server = System.getProperty("newfreader.server", "http://203.0.113.10");

	public final static String host = server + "/mobilereader/";

	/**
	 * A fixed page size of 20 shared by callers that use it for list requests.
	 */
	public final static int pageSize = 20;

	/** 登录 */
	public final static String userloginUrl = host + "login.do?";

	/** 注册 */
	public final static String userregisterUrl = host + "register.do?";

	/** 获取书架列表 */
	public final static String bookShelfUrl = host + "booklist.do?";

	/** 获取购物车列表 */
	public final static String cartlistUrl = host + "cartlist.do?";

	/** 账号信息模块修改用户信息 */
	public final static String modifyuserinfoUrl = host + "modifyuserinfo.do?";

	/** 账号信息模块获得用户信息 */
	public final static String userinfo = host + "userinfo.do?";

	/** 修改用户关系 */
	public final static String modifyrelationUrl = host + "modifyrelation.do?";
	
	/** 第三方登录 */
	public final static String ohterLogin = host + "otherLogin.do?";
	/** 忘记密码 */
	public final static String forgetPassWord = host + "forgetPassWord.do?";

	/**
	 * Like most entries it ends in "?", so a caller appends "key=value&..." directly.
	 * uploadiconUrl has no "?".
	 */
	public static final String relationlistUrl = host + "relationlist.do?";
	
	/** 加入到书架 */
	public static final String addShelfUrl = host + "addshelf.do?";
	
	/** 收藏书籍 */
	public static final String collectionUrl = host + "collectbook.do?";

	/** 获得书籍评论 */
	public static final String replylistUrl = host + "replylist.do?";

	/** 评论书籍，包括回复和评论书籍 */
	public static final String replyUrl = host + "reply.do?";
	
	/** 获得用户的购买记录列表 */
	public static final String userBuyListUrl = host + "buyList.do?";
	
	/** 购买书籍的url */
	public static final String buyBookUrl = host + "buyBook.do?";

	/** 从书架删除书籍的url */
	public static final String deleteInshelfUrl = host + "deleteInshelf.do?";

	/** 修改购物车的url */
	public static final String modifycartUrl = host + "modifycart.do?";

	/** 添加阅读记录的url */
	public static final String addrecordUrl = host + "addrecord.do?";

	/** 上传用户头像的url */
	public static final String uploadiconUrl = host + "avatarUpload.do";

	/** 获得书籍详情的url */
	public static final String bookdetealUrl = host + "bookinfo.do?";

	/** 阅读界面点赞 */
	public static final String replysmiledealUrl = host + "replysmiledeal.do?";

	/** 获取阅读赞 */
	public static final String replysmilelistUrl = host + "replysmilelist.do?";

	/** 获得用户活动的url */
	public static final String useractivitylistUrl = host
			+ "useractivitylist.do?";

	/**
	 * Built from server rather than host, so it has no "/mobilereader/" part. ShareUtil's fallback
	 * share link is built from server the same way.
	 */
	public static final String storeurl = server + "/app/index.jhtml?app=1";

	/** 获得收藏列表的url */
	public static final String favoritesListUrl = host + "favoritesList.do?";

	/** 获得好友个人资料的url */
	public static final String friendInfoAndStateUrl = host
			+ "friendInfoAndState.do?";

	/** 获得所有众筹信息 */
	public static final String allChipListUrl = host + "crowdfundingList.do?";

	/** 添加众筹点赞 */
	public static final String allAddCrowUrl = host + "addPointCrow.do?";

	/** 添加众筹评论 */
	public static final String allAddCommtentUrl = host + "addCrowdfundReply.do?";

	/** 添加众筹分享 */
	public static final String allAddShareUrl = host + "addCrowdfundShare.do?";
	
	/** 获取众筹评论列表 */
	public static final String allChipCommtentUrl = host + "crowdfundReplyList.do?";
	
	/** 获得众筹详情 */
	public static final String allChipDerailUrl = host + "crowdfundingInfo.do?";
	
	/** 点亮借阅和接受拒绝删除 */
	public static final String userBorrowListUrl = host + "resultLendAndBorrow.do?";
	
	/** 赠送和接受拒绝删除 */
	public static final String whetherBorrowUrl = host + "resultAcceptAndRefuse.do?";
	
	/** 添加借阅 */
	public static final String addBorrowUrl = host + "addBorrowRead.do?";
	
	/** 取消借阅或者收藏 */
	public static final String cancelBorrowUrl = host + "cancelBorrow.do?";
	
	/** 获取附近的人列表 */
	public static final String peoeleNearBy = host + "nearbyMemberList.do?";

	/** 获取个人点亮列表 */
	public static final String myExperience = host + "myExperience.do?";
	
	/** 点击免费获取的URL */
	public static final String crowdfundingFree = host + "crowdfundingFree.do?";
	
	/** 获得购买记录的URL */
	public static final String buyRecords = host + "buyRecords.do?";
}
