// Stand-in for the Pospal open-API SDK's UserCertificate: the app id and key a request is sent
// and signed with.
package cn.miberio.pospal.openapi.sdk;

public class UserCertificate {
	final String appId;
	final String appKey;

	public UserCertificate(String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}
}
