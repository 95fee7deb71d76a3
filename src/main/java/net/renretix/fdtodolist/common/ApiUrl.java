/*
 * Central table of server endpoints. Most constants are BaseUrl plus a path, so the base chosen
 * below retargets every API call at once. Help, terms, privacy, icon, version-text and donation
 * pages use fixed absolute addresses that ignore that choice. Several pairs resolve to the same
 * address: Register and UserInfo both use user/base, SocialAccountLogin and UpdateToken both use
 * user/open, and Order and UpgradeRenewalOrder both use order/base. Callers that share an address
 * are told apart only by what they send.
 */
package net.renretix.fdtodolist.common;

public class ApiUrl {
	/**
	 * The release server, currently the one BaseUrl points at, reached over HTTPS.
	 */
	private static final String ReleasedUrl = "https://www.service.example/api/v6/";
	/**
	 * Test server; it takes effect only when assigned to BaseUrl.
	 */
	private static final String TestUrl = "http://test.intro-site.example/api/v6/";
	/**
	 * Every endpoint built from BaseUrl is a compile-time constant, so the values are inlined into
	 * calling classes, and changing this base requires recompiling those callers too.
	 */
	private static final String BaseUrl = ReleasedUrl;
	/**
	 * No constant in this class is built from this alternative base.
	 */
	private static final String PiaoLuoYaUrl = "http://api.mirror.example/api/v6/";
	
	/**
	 * 注册帐号
	 */
	public static final String Register = BaseUrl + "user/base";
	/**
	 * 登录
	 */
	public static final String Login = BaseUrl + "user/login";
	/**
	 * 社交帐号接口
	 */
	public static final String SocialAccountLogin = BaseUrl + "user/open";
	/**
	 * 更新令牌
	 */
	public static final String UpdateToken = BaseUrl + "user/open";
	/**
	 * 找回密码
	 */
	public static final String FindPw = BaseUrl + "user/mail";
	/**
	 * 用户空间列表
	 */
	public static final String SpaceList = BaseUrl + "team/list";
	/**
	 * 新建空间/编辑空间
	 */
	public static final String SpaceEdit = BaseUrl + "team/base";
	/**
	 * 获取新建空间默认信息
	 */
	public static final String PrepareSpaceCreateInfo = BaseUrl
			+ "team/prepare";
	/**
	 * 新建空间预设图标
	 */
	public static final String GroupMark_Prefix = "http://s.service.example/icon/g";
	/**
	 * 获取执行者列表
	 */
	public static final String TeamUser = BaseUrl + "team/user";
	/**
	 * 获取头像上传token
	 */
	public static final String QiniuUpToken = BaseUrl + "user/upToken";
	/**
	 * 获取用户信息
	 */
	public static final String UserInfo = BaseUrl + "user/base";
	/**
	 * 支付宝支付回调通知地址
	 */
	public static final String AlipayCallbackUrl = BaseUrl + "open/alipayNotify";
	/**
	 * 微信支付回调通知地址
	 */
	public static final String WeixinPayCallbackUrl = BaseUrl + "open/wxpayNotify";
	/**
	 * 使用帮助列表
	 */
	public static final String HelpList = "http://www.service.example/intro/m-help.php?p=A";
	/**
	 * 创建空间使用帮助
	 */
	public static final String HelpCreateSpace = "http://www.intro-site.example/";
	/**
	 * 用户服务条款
	 */
	public static final String Terms = "http://www.service.example/intro/m-detail.php?type=service&?p=A";
	/**
	 * 隐私条款
	 */
	public static final String Privacy = "http://www.service.example/intro/m-detail.php?type=privacy&?p=A";
	/**
	 * 订单信息
	 */
	public static final String Order = BaseUrl + "order/base";
	/**
	 * 订单提交接口
	 */
	public static final String ShowOrder = BaseUrl + "order/show";
	/**
	 * 获取时间
	 */
	public static final String ServerTime = BaseUrl + "time.php";
	/**
	 * 续费/升级订单信息预处理
	 */
	public static final String UpgradeRenewalPrepare = BaseUrl
			+ "order/prepare";
	/**
	 * 优惠码统计接口
	 */
	public static final String PromoCode = BaseUrl + "order/code";

	/**
	 * 提交续费/升级订单
	 */
	public static final String UpgradeRenewalOrder = BaseUrl
			+ "order/base";
	/**
	 * 任务评论列表
	 */
	public static final String CommentList = BaseUrl + "comment/list";
	/**
	 * 发送评论
	 */
	public static final String CommentSend = BaseUrl + "comment/create";
	/**
	 * 旧版数据迁移接口
	 */
	public static final String TransOldData = BaseUrl + "open/move";
	/**
	 * 优惠码帮助
	 */
	public static final String PromoCodeHelp = "http://www.service.example/intro/m-detail.php?type=code&?p=A";
	
	/**
	 * 新版本信息
	 */
	public static final String SoftVersionInfo = "http://www.service.example/intro/v.txt";
	
	/**
	 * 同步
	 */
	public static final String Sync = BaseUrl + "sync/do";
	
	/**
	 * 捐助
	 */
	public static final String Donate = "http://www.intro-site.example/intro/pay.html";
	
	/**
	 * 消息列表
	 */
	public static final String Message = ApiUrl.BaseUrl + "message/base";
	
	/**
	 * 消息详情
	 */
	public static final String MessageDetail = ApiUrl.BaseUrl + "message/detail";
	
}
