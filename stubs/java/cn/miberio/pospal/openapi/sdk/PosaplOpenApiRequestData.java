// Stand-in for the Pospal open-API SDK's PosaplOpenApiRequestData: base of a request body; the
// subclass's fields and appId (filled in from the certificate when sent) become the JSON body.
package cn.miberio.pospal.openapi.sdk;

public class PosaplOpenApiRequestData {
	String appId;
}
