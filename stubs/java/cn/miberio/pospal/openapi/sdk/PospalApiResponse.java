// Stand-in for the Pospal open-API SDK's response: the body the server returned.
package cn.miberio.pospal.openapi.sdk;

public class PospalApiResponse {
	private final String responseContent;

	PospalApiResponse(String responseContent) {
		this.responseContent = responseContent;
	}

	public String getResponseContent() {
		return responseContent;
	}
}
