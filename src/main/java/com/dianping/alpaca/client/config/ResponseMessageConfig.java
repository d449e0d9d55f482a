/*
 * Holds two HTML response bodies, a deny message and a deny-rate message, in one process-wide
 * instance. Values arrive through init at startup and through onConfigChanged later; both go
 * through propertySet, which falls back to the built-in default when a value is blank. prepare
 * publishes those defaults into a caller's key-to-default map, and dump reports the current
 * values. Only whole-string swaps happen, so no locking is used.
 */
package com.dianping.alpaca.client.config;

import com.dianping.alpaca.common.Dumpable;
import com.dianping.alpaca.common.config.ConfigChangedEvent;
import com.dianping.alpaca.common.config.DynamicConfigable;
import com.dianping.alpaca.common.constant.ConfigKey;
import com.dianping.alpaca.common.utils.StringUtils;

import java.util.Map;

public class ResponseMessageConfig implements Dumpable, DynamicConfigable {

	/**
	 * Created eagerly at class load; the private constructor keeps this the only instance.
	 */
	private static ResponseMessageConfig instance = new ResponseMessageConfig();
	
	/**
	 * The template text carries ${0}, ${1} and ${2} placeholders, and its CSS braces are written
	 * doubled. The same constant serves as both the blank-value fallback and the published
	 * default, so keep it verbatim.
	 */
	private final String DEFAULT_DENY_MESSAGE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title>提示_示例网</title><style type=\"text/css\">html{{background:#f7f7f7;}}body{{background:#fff;color:#333;font-family:\"MicrosoftYaHei\",\"微软雅黑\",Verdana,Arial;margin:2em auto 0 auto;width:700px;padding:1em 2em;-moz-border-radius:11px;-khtml-border-radius:11px;-webkit-border-radius:11px;border-radius:11px;border:1px solid #dfdfdf;}}a{{color:#2583ad;text-decoration:none;}}a:hover{{color:#d54e21;}}h1{{border-bottom:1px solid #dadada;clear:both;color:#666;margin:5px 0 5px 0;padding:0;padding-bottom:1px;}}p{{text-align:center;}}sub{{display:block;margin:0;padding:0;color:#aaa;font-size:11px;text-align:right;}}</style></head><body><h1 id=\"logo\" style=\"text-align: center\"><img alt=\"site.example\" src=\"http://img1.example/s/img/logo.gif\" /></h1><p>对不起，您的访问存在某些问题。<br />如果您是正常访问，请与<a href=\"mailto:spam@site.example\">spam@site.example</a>联系，并附上以下信息：<br /><textarea rows=\"10\" cols=\"80\">${0}\r\n${1}\r\n${2}</textarea></p><sub>${0}</sub><script type=\"text/javascript\" src=\"http://img2.example/s/res/ga.js\"></script><script type=\"text/javascript\">var pageTracker = _gat._getTracker(\"UA-XXXXXX-X\");pageTracker._initData();pageTracker._trackPageview(\"firewall_deny_agent\");</script></body></html>";
	/**
	 * Uses only the ${0} placeholder; otherwise it plays the same fallback and default role as the
	 * deny template.
	 */
	private final String DEFAULT_DENY_RATE_MESSAGE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title>提示_示例网</title><style type=\"text/css\">html{{background:#f7f7f7;}}body{{background:#fff;color:#333;font-family:\"MicrosoftYaHei\",\"微软雅黑\",Verdana,Arial;margin:2em auto 0 auto;width:700px;padding:1em 2em;-moz-border-radius:11px;-khtml-border-radius:11px;-webkit-border-radius:11px;border-radius:11px;border:1px solid #dfdfdf;}}a{{color:#ccc;}}a:hover{{color:#d54e21;}}h1{{border-bottom:1px solid #dadada;clear:both;color:#666;margin:5px 0 5px 0;padding:0;padding-bottom:1px;}}form{{padding:8px;font-size:14px;line-height:18px;text-align:center;}}form input{{font-size:20px;font-weight:bold;}}form input.i{{width:190px;}}p{{margin-bottom:30px;}}div{{margin-bottom:8px;}}p.c{{color:#ccc;}}</style></head><body><h1 id=\"logo\" style=\"text-align: center\"><img alt=\"site.example\" src=\"http://img1.example/s/img/logo.gif\" /></h1><form method=\"post\" action=\"\"><p>对不起，你访问的太快了，请输入验证码后继续浏览：</p><div><img  id=\"code\" src=\"/deny.code\" alt=\"验证码\" /></div><div><input name=\"vode\" class=\"i\" type=\"text\" /> <input type=\"submit\" value=\" 提 交 \" /></div><p class=\"c\">如果您(${0})经常碰到此情况，请与<a href=\"mailto:spam@site.example\">spam@site.example</a>联系，我们会尽快处理。</p></form><script type=\"text/javascript\" src=\"http://img2.example/s/res/ga.js\"></script><script type=\"text/javascript\">var pageTracker = _gat._getTracker(\"UA-XXXXXX-X\");pageTracker._initData();pageTracker._trackPageview(\"firewall_deny_rate\");</script></body></html>";
	
	/**
	 * Volatile, so a message swapped on a config thread is seen by request threads without
	 * locking.
	 */
	private volatile String denyMessage = DEFAULT_DENY_MESSAGE;
	private volatile String denyRateMessage = DEFAULT_DENY_RATE_MESSAGE;

	private ResponseMessageConfig(){}
	
	public static ResponseMessageConfig getInstance() {
		return instance;
	}

	public String getDenyMessage() {
		return denyMessage;
	}

	/**
	 * Unlike propertySet, this stores the argument as given, including blank values, with no
	 * fallback to the default.
	 */
	public void setDenyMessage(String denyMessage) {
		this.denyMessage = denyMessage;
	}

	public String getDenyRateMessage() {
		return denyRateMessage;
	}

	public void setDenyRateMessage(String denyRateMessage) {
		this.denyRateMessage = denyRateMessage;
	}
	
	@Override
	public void onConfigChanged(ConfigChangedEvent event) {
		// A null event is ignored; any other event goes to propertySet, which ignores keys it does
		// not handle.
		if(event == null) return;
		propertySet(event.getKey(), event.getValue());
	}

	/**
	 * Example: MESSAGE_DENY with "   " counts as blank under StringUtils.isBlank and resets
	 * denyMessage to the default. MESSAGE_DENY with "<p>x</p>" is stored as given. Keys other than
	 * these two leave both fields unchanged.
	 */
	private void propertySet(ConfigKey key, String value) {
		if(ConfigKey.MESSAGE_DENY.equals(key)) {
			if(!StringUtils.isBlank(value)) {
				denyMessage = value;
			} else {
				denyMessage = DEFAULT_DENY_MESSAGE;
			}
		} else if(ConfigKey.MESSAGE_DENYRATE.equals(key)) {
			if(!StringUtils.isBlank(value)) {
				denyRateMessage = value;
			} else {
				denyRateMessage = DEFAULT_DENY_RATE_MESSAGE;
			}
		}
	}
	
	@Override
	public void dump(Map<String, Object> statsInfo) {
		if(statsInfo != null) {
			// Entries are keyed by each ConfigKey's value() string rather than the enum, and they
			// overwrite earlier entries under the same keys.
			statsInfo.put(ConfigKey.MESSAGE_DENY.value(), denyMessage);
			statsInfo.put(ConfigKey.MESSAGE_DENYRATE.value(), denyRateMessage);
		}
	}
	
	@Override
	public void init(Map<ConfigKey, Object> keyValueMap) {
		if(keyValueMap != null) {
			for(Map.Entry<ConfigKey, Object> entry : keyValueMap.entrySet()) {
				// The cast runs for every entry, even keys this class ignores. A non-String value
				// throws ClassCastException and stops the loop, leaving the earlier entries
				// already applied.
				propertySet(entry.getKey(), (String) entry.getValue());
			}
		}
	}
	
	@Override
	public void prepare(Map<ConfigKey, Object> keyDefaultValueMap) {
		if(keyDefaultValueMap != null) {
			// put replaces any default already registered under these keys.
			keyDefaultValueMap.put(ConfigKey.MESSAGE_DENY,
				DEFAULT_DENY_MESSAGE);
			keyDefaultValueMap.put(ConfigKey.MESSAGE_DENYRATE,
				DEFAULT_DENY_RATE_MESSAGE);
		}
	}
	
}
