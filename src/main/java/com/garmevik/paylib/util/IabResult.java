/*
 * Wraps a billing response code with a readable message, where only code 0 means success.
 */
package com.garmevik.paylib.util;

/**
 * IabResult 是用以表示本次交易的结果描述。
 */
public class IabResult {
	int code;
	String message;

	public IabResult(int response, String message) {
		code = response;
		// A null or blank message falls back to the code's description alone; any other message
		// gets that description appended in parentheses.
		if (message == null || message.trim().length() == 0) {
			this.message = IabHelper.getResponseDesc(response);
		} else {
			this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}
	
	/**
	 * 获取返回码对应的描述
	 * @return 返回码的文字描述
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * 判断是否是成功的交易
	 * @return 交易是否成功
	 */
	public boolean isSuccess() {
		return code == 0;
	}
	
	/**
	 * 判断是否是失败的交易
	 * @return 交易是否失败
	 */
	public boolean isFailure() {
		return !isSuccess();
	}
	
	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
