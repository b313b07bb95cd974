package com.bratanex.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class LicenseUtil {

	static public boolean isActivityAvailable(Context ctx, String pkg, String cls) {
        boolean avail = false;
        
        try {
    		Intent intent = new Intent();
    		intent.setClassName(pkg, cls);

        	List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, 0);
            avail = (list.size() > 0);
        } catch (Exception e){
        	avail = false;
		}

    	return avail;
    }

	// verify decrypted(token) with encrypted
    static public boolean checkToken(String decrypted, String encrypted) {
    	boolean verified = false;
    	
		if (null==decrypted || null==encrypted || decrypted.length()<1 || encrypted.length()<1)
			return verified;
		
		try {
			RsaEncryptor rsa = new RsaEncryptor();

			byte[] deTk = rsa.encrypt(encrypted);

			if (deTk != null){
				verified = decrypted.equals(new String(deTk));
			}
			
		} catch (Exception ex){
		}
		
		return verified;
	}
}
