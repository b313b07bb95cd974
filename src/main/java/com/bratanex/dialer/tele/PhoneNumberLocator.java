/*
 * Formats, compares and converts phone numbers and looks up their location, using static
 * country-code tables, an ordered list of number handlers and the LocaleDb prefix table. Numbers
 * are first brought to a 00-prefixed international form, with the configured home dial prefix
 * standing in for national numbers. The first handler that claims the number, or the home prefix,
 * then takes over; otherwise the two- and three-digit code tables pick a prefix for a LocaleDb
 * query. All callers share static state: matchCountryCode sets the home-country fields, and
 * loadStrings fills the labels and name cache, which getLocation and getLocationName do on first
 * use. Resolved locations are stored in the DialerDatabase cache.
 */
package com.bratanex.dialer.tele;

import android.content.Context;
import android.database.Cursor;

import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.PhoneSpamLookup;
import com.bratanex.dialer.tele.number.AreaCodes;
import com.bratanex.dialer.tele.number.PhoneNumberFormatter;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.util.Callback;
import com.bratanex.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class PhoneNumberLocator {
    /**
     * Display labels read from resources by loadStrings; null until it runs.
     */
    public static String unknownNumberLabel;
    public static String extnLabel;
    public static String cnRailLabel;

    /**
     * Home-country settings, defaulting to China; matchCountryCode replaces countryPrefix,
     * countryDialPrefix and chinaDialing together.
     */
    public static String countryPrefix = "+86"; 
    public static String intlPrefix = "00";   
    public static String countryDialPrefix = "0086";     
    public static boolean chinaDialing = true;     

    /**
     * Two digit country codes, sorted.
     * These country codes are used as prefix for international calls.
     */
    public final static String[] twoDigitCodes = {
        "20","27","30","31","32","33","34","36","39",
		"40","41","43","44","45","46","47","48","49",
        "51","52","53","54","55","56","57","58",
        "60","61","62","63","64","65","66",		
        "81","82","84","86",
		"90","91","92","93","94","95","98"};
       
    /**
     * Three digit country codes, in numeric order.
     */
    public final static String[] threeDigitCodes = {
	    "212","213","216","218","220","221","223","224","225","226","228","229",
		"230","231","232","233","234","235","236","237","239","241","242","243","244",
		"247","248","249","251","252","253","254","255","256","257","258", 		     
	    "260","261","262","263","264","265","266","267","268",
		"327","331","350","351","352","353","354","355","356","357","358", "359",
        "370","371","372","373","374","375","376","377","378","380","381","382",  
        "385","386","387","389",
        "420","421","423",		
        "501","502","503","504","505","506","507","509",
        "591","592","593","594","595","596","597","598","599",
        "673","674","675","676","677","679",
        "682","684","685","689",
        "850","852","853","855","856",
        "880","886",		
        "960","961","962","963","964","965","966","967","968","970","971","972","973","974","976","977",
        "992","993","994","995","998" };

    
    /**
     * Tried in list order, AreaCodes before the US formatter; every loop below hands the work to
     * the first handler whose isUsNumber accepts the tested string.
     */
    private static List<PhoneNumberFormatter> handlers = new ArrayList<PhoneNumberFormatter>();

	static {
		handlers.add(new com.bratanex.dialer.tele.number.AreaCodes());
		handlers.add(new com.bratanex.dialer.tele.number.UsPhoneNumberFormatter());
	}

    /**
     * Maps an exact prefix tel to its display name for getLocationName; created by loadStrings,
     * and only names that were found are added.
     */
    public static LinkedHashMap<String,String> nameCache;
    
    public static String formatNumber(Context ctx, String number, char splitter) {
    	return formatNumber(ctx, number, splitter, false);
    }

    /*
     * 标准的电话号码形式，支持分割，格式化为ITU-T E.164标准
     * 如+385 1 2000 111，其中国家代码(country code)、国内移动通讯识别码(NDC)、用户号码(SN)之间，用空格或"-"分隔
     * 国家代码是1到3位，第二组是2到3位，第三组是5到9位。这样总长度不会超过15位。
     */     
    public static String formatNumber(Context ctx, String number, char splitter, boolean verbose) { 
    	// Numbers shorter than 4 characters, or not plain digits with an optional leading '+',
    	// come back unchanged. International numbers go to a claiming handler; otherwise the
    	// country code is split off with a space, a LocaleDb row supplies the area part and the
    	// rest is grouped.
    	if(number == null) {
    		return null;
    	}
    	
    	int numLen = number.length();
    	if(numLen < 4 || !isPhoneNumber(number, false))
    		return number;
    	
    	int matchLen = 0;
    	int prefixLen = 0;
    	boolean hasCountryCode = false;

    	// 首先查找美国电话号码处理程序
    	if(number.charAt(0) == '+' || number.startsWith("00")) {
            for(int i=0; i<handlers.size(); i++) {
	        	if(handlers.get(i).isUsNumber(number)) {
	        		return handlers.get(i).formatNumber(ctx, number, splitter, verbose);
	        	}
            }
        	
    		if(number.charAt(0) == '+') {
    			prefixLen = 1;
    		} else {
    			prefixLen = 2;
    		}
			hasCountryCode = true;
		}
    	
    	// National numbers are formatted only by a handler that claims the configured home dial
    	// prefix.
    	if(!hasCountryCode) {
            for(int i=0; i<handlers.size(); i++) {
	        	if(handlers.get(i).isUsNumber(PhoneNumberLocator.countryDialPrefix)) {
	        		return handlers.get(i).formatNumber(ctx, number, splitter, verbose);
	        	}
            }    		
    	}

    	StringBuilder builder = new StringBuilder();
    	if(hasCountryCode) {   		
    		String prefix = null;
    		builder.append(number.substring(0, prefixLen));
    		int numStart = prefixLen;

    		// 001 and 007 set a prefix but leave matchLen at 0, so the check below returns them
    		// unchanged. A '+1' or '+7' number matches no table entry and returns the same way.
    		if(number.startsWith("001")) {
    			prefix = "001";
    		} else if(number.startsWith("007")) {
    			prefix = "007";
    		} else {
            	// The two-digit table is searched first, so it wins over a three-digit code that
            	// shares its first two digits.
            	for(int i=0; i<twoDigitCodes.length; i++) {
                	if(number.startsWith(twoDigitCodes[i], prefixLen)) {
                		prefix = "00" + twoDigitCodes[i];
                		matchLen = 4;
                		builder.append(twoDigitCodes[i]);
                		builder.append(' ');
                		numStart += 2;
                		break;
                	}		
                }    		
            	
            	if(prefix == null) {
            		for(int i=0; i<threeDigitCodes.length; i++) {
                		if(number.startsWith(threeDigitCodes[i], prefixLen)) {
                			prefix = "00" + threeDigitCodes[i];
                			matchLen = 5;
                			builder.append(threeDigitCodes[i]);
                			builder.append(' ');
                			numStart += 3;
                			break;
                		}		
                	}
            	}
    		}  
    		
    		// 001 and 007 numbers are left as they are
    		if(matchLen < 4)
    			return number;
    		
    		// LocaleDb rows are keyed in 00 form, so a '+' number is rewritten, e.g. '+8621...'
    		// becomes '008621...'.
    		String intlNumber = "00" + number.substring(prefixLen);

    		LocaleDb db = new LocaleDb(ctx);
    		db.open2();
    		// Only rows starting with the country prefix are scanned, and the first row whose tel
    		// is a prefix of the number is used.
    		Cursor cursor = db.queryPrefix(prefix);
    		boolean matched = false;
    		if(cursor != null) {
    			while(cursor.moveToNext()) {
    				String prefixTel = cursor.getString(0);
        			if(intlNumber.startsWith(prefixTel)) {
        				// Digits the row adds beyond the country code, such as an area code,
        				// become a group of their own.
        				if(matchLen < prefixTel.length()) {
        					builder.append(prefixTel.substring(matchLen));
        					numStart += prefixTel.length() - matchLen;

        					if(numLen-numStart > 0) {
        						builder.append(splitter);
        					}
        				}
        				
        				// The first group has 4 digits when 8 or more remain, otherwise 3; later
        				// groups have 4, and the last takes whatever is left. If no handler claims
        				// it, '+8613912345678' with a row '0086139' and splitter '-' gives '+86
        				// 139-1234-5678'.
        				int partLen = (numLen-numStart >= 8)? 4 : 3;
        				while(numStart < numLen) {
        					if(numStart+partLen >= numLen) {
        						builder.append(number.substring(numStart));
        					} else {
            					builder.append(number.substring(numStart, numStart+partLen));
        						if(numLen-numStart > partLen)
        							builder.append(splitter);
        					}
        					numStart += partLen;
        					partLen = 4;        					
        				}

        				// verbose appends guo_cn and city_cn from the matched row, each after a
        				// comma.
        				if(verbose) {
        					builder.append(",");        					
        					builder.append(cursor.getString(3));
        					builder.append(",");
        					builder.append(cursor.getString(9));
        				}
        				matched = true;
        				break;
        			}
    			}
    			cursor.close();
    		}
    		db.close();
    		// Without a matching row the remaining digits follow the country code ungrouped, e.g.
    		// '+86 2112345678'.
    		if(!matched) {
    			builder.append(number.substring(numStart));
    		}
    	}
    	
    	number = builder.toString();
    	return number;
    }
    
    /**
     * 判断是否为电话号码
     * @param tel 号码
     * @param symbol 是否包含符号，包括空格和-
     * @return true if tel is a phone number
     */
    public static boolean isPhoneNumber(String tel, boolean symbol) {
    	if(tel == null)
    		return false;
    	
    	int len = tel.length();
    	// Needs at least 3 characters with a digit or '+' first. Later characters must be digits,
    	// or also a space or '-' when symbol is true, so '+' is accepted only in front.
    	if(len < 3 || 
    	  (tel.charAt(0)<'0' || tel.charAt(0)>'9') && tel.charAt(0)!='+')
    		return false;
    	
    	for(int i=1; i<len; i++) {
    		if((tel.charAt(i)<'0' || tel.charAt(i)>'9') && (!symbol || tel.charAt(i)!=' ' && tel.charAt(i)!='-'))
    			return false;
    	}

    	return true;
    }
   
    public static String getLocation(Context context, String tel, HashMap<String,String> values) {
    	// Loads the labels on first use so the whitelist and unknown labels below are set.
    	if(unknownNumberLabel == null) {
    		loadStrings(context);
    	}
    	
    	String location = null;
    	if(tel != null && tel.length() >= 3) {
    		// Whitelisted numbers get a label instead of a place: the rail label for 5-digit
    		// numbers when dialing in China with active extension '10,', otherwise the extension
    		// label.
    		if(PhoneSpamLookup.isWhiteListed(tel)) {
                if(tel.length() == 5 && chinaDialing && "10,".equals(PstnConfig.getActiveExtNo())) {
                	location = cnRailLabel;
                } else {
                	location = extnLabel;
                }
    		} else if(tel.length()==6 && tel.charAt(0)!='0' && tel.charAt(0)!='+') {
				// no location
			} else if(tel.charAt(0) == '+' || tel.charAt(0)>='0' && tel.charAt(0)<='9') {
    			// Any non-digit after the first character ends the lookup with null.
    			for(int i=1; i<tel.length(); i++) {
    				if(tel.charAt(i)<'0' || tel.charAt(i)>'9')  // 未作拨打号码规则检查
    					return null;
    			}

    			String number = null;
    			// Every number is brought to 00 form. With +86 home settings a '+019' number maps
    			// to just '0086'; '+' becomes '00'; a leading trunk '0' is replaced by the home
    			// dial prefix, e.g. '02112345678' becomes '00862112345678'; other numbers get the
    			// home prefix in front.
    			if("+86".equals(countryPrefix) && tel.startsWith("+019")) {
    				number = "0086";
    			} else if(tel.charAt(0) == '+') {
					number = "00" + tel.substring(1);
				} else if(tel.startsWith("00")) {
					number = tel;				
				} else if(tel.charAt(0) == '0') {
					// Trunk numbers of 8 or 9 digits in China with extension '10,' are first tried
					// against the domestic area table, and a hit returns at once.
					if(tel.length()>=8 && tel.length()<=9 && chinaDialing && "10,".equals(PstnConfig.getActiveExtNo()))
						location = AreaCodes.lookupDomesticLocation(context, tel);
					if(location != null)
						return location;
					number = countryDialPrefix + tel.substring(1);	
				} else {
		           number = countryDialPrefix + tel; // 未作拨打号码规则检查	
				}
    			
            	// The first handler claiming the 00-form number resolves it, and its result is
            	// returned even when null; lookupByPrefix runs only when no handler claims the
            	// number.
            	for(int i=0; i<handlers.size(); i++) {
    	        	if(handlers.get(i).isUsNumber(number)) {
    	        		String tmp = null;
    	        		// When '019' follows a '+', or as many zeros as its index, the dialed
    	        		// string itself is the key, e.g. '0019123...' with index 1; other numbers
    	        		// use the handler's international form.
    	        		int index = tel.indexOf("019");
    	        		if(index > 0 && index < 4 && 
    	        		   (tel.charAt(0) == '+' || tel.startsWith("0000019".substring(0, index)))) {
    	        			tmp = tel;
    	        		} else {
        	        		tmp = handlers.get(i).toInternational(tel);
    	        		}

    	        		// Lookups run from cheapest to costliest: the caller's map, then the
    	        		// stored cache, then the handler. A non-null handler result is saved back
    	        		// under the same key.
    	        		if(values != null) {
    	        			location = values.get(tmp);
    	        		}
		
    	        		if(location == null) {
    	        			location = queryStoredLocation(context, tmp);
    	        		}
		
    	        		if(location == null) {
    	        			location = handlers.get(i).resolveName(context, tmp);

    	        			// When the handler returns the unknown label for a 12-character '+1'
    	        			// number, the US area-code table may supply a place instead.
    	        			if(unknownNumberLabel.equals(location)) {
    	        				if(tel.startsWith("+1") && tel.length()==12) {
    	        				    // 1 (xxx) xxx-xxxx
    	        					if(AreaCodes.findUsAreaCode(context, tel.substring(1)) != null) {
    	        						location = AreaCodes.getUsAreaLocation(context, tel.substring(1));
    	        					}
    	        				}
    	        			}	        
    	        			if(location != null) {
    	        				saveLocation(context, tmp, location);
    	        			}
    	        		}
    	        				        		
    	        		return location;
    	        	}
                }	
            	location = lookupByPrefix(context, number);
        	} 
    	}
    	
    	return location;
    }
    
	private static void saveLocation(Context ctx, String tel, String locale) {
		// Null or empty names are not cached.
		if(locale==null || locale.length()<=0) return;
		
		DialerDatabase db = new DialerDatabase(ctx);
		db.open();
		// Cache kind 1 holds locations; queryStoredLocation reads the same kind with the same key.
		db.addCache(1, tel, locale, null);
		db.close();
	}
	
	private static String queryStoredLocation(Context context, String tel) {
		String locale = null;
		DialerDatabase db = new DialerDatabase(context);
		db.open();
		// The name is read from column 4 of the cursor queryCacheById returns; with no cursor the
		// result is null.
		Cursor cursor = db.queryCacheById(1, tel);
		if(cursor != null) {
			locale = cursor.getString(4);
			cursor.close();		
		}
		db.close();
		return locale;
	}

	public static String lookupByPrefix(Context context, String tel) {		
        // Expects a 00-form number, because the country code is read from index 2. The prefix is
        // 00 plus the matched code, e.g. '00852...' gives '00852' and '0086...' gives '0086'.
        String prefix=null;
        
        if (tel.startsWith("001")) {
        	prefix = "001";
        } else if (tel.startsWith("007")) {
        	prefix = "007";
        } else {
        	for(int i=0; i<twoDigitCodes.length; i++) {
            	if(tel.startsWith(twoDigitCodes[i], 2)) {
            		prefix = tel.substring(0, 4);
            		break;
            	}		
            }    		
        	
        	if(prefix == null) {
                for(int i=0; i<threeDigitCodes.length; i++) {
            		if(tel.startsWith(threeDigitCodes[i], 2)) {
            			prefix = tel.substring(0, 5);
            			break;
            		}		
            	}
        	}
        }
        
		if(prefix!=null) {
    		LocaleDb db = new LocaleDb(context);
    		db.open2();
    		Cursor cursor = db.queryPrefix(prefix);
    		if(cursor != null) {
    			boolean found = false;
    			// The first row whose tel is a prefix of the number wins, and the cursor stays on
    			// that row.
    			while(cursor.moveToNext()) {
    				String prefixTel = cursor.getString(0);
        			if(tel.startsWith(prefixTel)) {
        				found = true;
    					break;				
        			}
    			}
    			
    			if(found) {
    				// Columns 3 and 9 hold the Chinese country and city names, falling back to the
    				// English columns 2 and 8.
    				String vend = cursor.getString(3); 
    				String city = cursor.getString(9); 
    				if(vend == null) {
    					vend = cursor.getString(2);
    				}
    				if(city == null) {
    					city = cursor.getString(8);
    				}
    				cursor.close();
    				db.close();
    			
    				// Home-country numbers show only the city, which may be null; other numbers
    				// show 'country,city' or just the country.
    				if(prefix.startsWith(PhoneNumberLocator.countryDialPrefix)) { //00+86
    					return city;
    				} else if(city == null) {
    					return vend;
    				} else {
    					return vend+","+city;
    				}	         				 
    			}
    			cursor.close();
    		}
    		db.close();
		}

		// With no matching row, numbers with no table code or a 00-form prefix get the unknown
		// label; the rest get null.
		if(prefix==null || prefix.startsWith("00")) { 
			return unknownNumberLabel;
		}

		return null; // not found
	}
	
	public static void lookupLocationAsync(Context context, String tel, final Callback callback) {
	   // The callback runs on the calling thread before this method returns. A dialable form that
	   // is null, ends with '*', starts with '-' or is under 2 characters gives an empty message;
	   // otherwise the message is the location of the original tel, which may be null.
	   String dialable = formatLocal(tel);
	   
	   if(dialable == null || dialable.endsWith("*") || dialable.startsWith("-")) { // invalid number
		   callback.onMessage("");
	   } else if(dialable.length() < 2) {
		   callback.onMessage("");
	   } else {
		   callback.onMessage(getLocation(context, tel, null));
	   }
		
	}
	
    public static String getLocationName(Context context, String tel) {
    	String location = null;
    	// Creates nameCache and loads the labels on first use.
    	if(nameCache == null) {
    		loadStrings(context);    		
    	}
    	
    	// A cached name is returned at once; a miss queries LocaleDb for a row whose tel equals
    	// the argument exactly.
    	location = nameCache.get(tel);
    	if(location == null) {
			LocaleDb db = new LocaleDb(context);
    		db.open2();    		
    		Cursor cursor = db.queryExact(tel);
			if(cursor != null) {
                if(cursor.moveToNext()) {
                	// Takes the Chinese city name, else the English one. For numbers outside the
                	// home dial prefix the Chinese country name goes first, as 'country,city'.
                	location = cursor.getString(9);
                	if(location == null)
                		location = cursor.getString(8);
                	
                	if(!tel.startsWith(PhoneNumberLocator.countryDialPrefix)) {
                		String temp = cursor.getString(3);
                		if(location != null)
                			temp += ","+location;
                		location = temp;
                	}
                }
                
                cursor.close();
			}
			db.close();

			// Only found names are cached; a miss returns an empty string and queries the database
			// again on the next call.
			if(location != null) {
				nameCache.put(tel, location);
				LogUtil.logInfo("BrataNex.Locale", "locMatchName: are="+tel+", cache="+nameCache.size());
	    	} else {
	    		location = "";
	    	}
    	}
    	
    	return location;
    }
    
    public static String formatLocal(String tel) {
    	// International forms and strings under 3 characters return unchanged. Others are made
    	// dialable by the first handler claiming the home dial prefix, or else returned as they
    	// are.
    	if(tel == null || tel.length()<3 || tel.charAt(0)=='+' || tel.startsWith("00"))
    		return tel;

    	for(int i=0; i<handlers.size(); i++) {
        	if(handlers.get(i).isUsNumber(PhoneNumberLocator.countryDialPrefix)) {
                return handlers.get(i).toDialable(tel);
        	}
        }
    	
    	return tel;
    }
        
	public static String stripDialPrefix(String tel, String prefix) {
		// Null or empty input gives null; any other input passes through normalizeNumber at the
		// end.
		if(tel == null || tel.length() < 1) {
			return null;
		} 
		
		if(prefix != null) {
			// The prefix '+00' strips whatever country code follows '+' or '00': one digit for 1
			// or 7, else a two-digit code, else a three-digit one. For example, '+86 139-1234'
			// becomes '1391234'.
			if(prefix.equals("+00")) {
				int len = 0;
				if(tel.charAt(0) == '+') {
	    			len = 1;					
				} else if(tel.startsWith("00")) {
					len = 2;
				}
				
				if(len > 0) {    			
					//NANP
					boolean found = false;
					if(tel.startsWith("1", len) || tel.startsWith("7", len)) {
						tel = tel.substring(len+1).trim();
						found = true;
					}
					
					if(!found) {
			            for(int i=0; i<twoDigitCodes.length; i++) {
			        		if(tel.startsWith(twoDigitCodes[i], len)) {
			        			tel = tel.substring(len+2).trim();
			        			found = true;
			        			break;
			        		}		
			            }
					}
					
					if(!found) {
			            for(int i=0; i<threeDigitCodes.length; i++) {
			        		if(tel.startsWith(threeDigitCodes[i], len)) {
			        			tel = tel.substring(len+3).trim();
			        			break;
			        		}		
			        	}    		
		        	}
				}
			} else if(tel.startsWith(prefix)) {
				tel = tel.substring(prefix.length()).trim();
			} else if(prefix.charAt(0)=='+' && tel.startsWith("00"+prefix.substring(1))) {
				tel = tel.substring(prefix.length()+1).trim(); // '+'
			}
		}
		
		return normalizeNumber(tel, ' ');
	}
	
	public static String getCityName(Context ctx, String tel) {
		String area = getLocationName(ctx, tel);
		// Names for 0086 numbers are cut to their first two characters, or to three when they
		// begin with 黑龙江.
		if(area != null && area.length()>2 && tel.startsWith("0086")) {
			if(area.startsWith("黑龙江")) {
				area = area.substring(0,3);
			} else {
				area = area.substring(0,2);
			}
		}
    	return area;
    }
	
	/**
	 * Configure the dialer country code
	 * @param countryCode like +86, etc
	 * @return true if country code is valid
	 */
	public static boolean matchCountryCode(String countryCode) {  	
		// Only '+' codes found in a table are accepted. '+1' and '+7' appear in neither table, so
		// they return false and leave the settings as they were. chinaDialing becomes true only
		// for +86.
		if(countryCode != null && countryCode.startsWith("+")) {
			String c = countryCode.substring(1);		
			for(int i=0; i<twoDigitCodes.length; i++) {
				if(twoDigitCodes[i].equals(c)) {
					countryPrefix = countryCode;
					countryDialPrefix = "00"+c;
					chinaDialing = "0086".equals(countryDialPrefix);
					return true;
				}
			}
	
			for(int i=0; i<threeDigitCodes.length; i++) {
				if(threeDigitCodes[i].equals(c)) {
					countryPrefix = countryCode;
					countryDialPrefix = "00"+c;
					chinaDialing = false;
					return true;
				}
			}
		}
		
		return false;
	}
	
    /**
     * Normalize a phone number by removing the characters other than digits,
     * '*' and '#'. A leading '+' is kept.
     *
     * @param number the number to be normalized.
     * @return the normalized number.
     */
    public static String normalizeNumber(String number, char splitter) {
    	if(number == null) {
    		return null;
    	}
    	
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
        	// Only a '+' at index 0 is kept; later '+' signs, spaces, dashes and brackets are
        	// dropped, e.g. '+86 (21) 1234' becomes '+86211234'.
        	if(i==0 && number.charAt(0)=='+') {
        		builder.append(number.charAt(0));
        		continue;
        	}
        	
            if ("0123456789*#".indexOf(number.charAt(i)) >= 0) {
                builder.append(number.charAt(i));
            }
        }
        return builder.toString();
    }

	/**
	 * Converts the number to a national number when it carries the given country code,
	 * or always when no country code is given.
	 */
	public static String toLocalNumber(String number, String countryCode) {
		if(number == null || number.length() < 1) {
			return number;
		}

		// A missing or one-character country code converts any number.
		if(countryCode == null || countryCode.length() < 2) {
			return toNationalNumber(number);
		}

		// Only a '+'-form country code is compared, against both forms of the number: with '+86',
		// both '+8621...' and '008621...' are converted, and other numbers are returned as they
		// are.
		if(countryCode.charAt(0) == '+') {
			if(number.charAt(0) == '+') {
				if(countryCode.charAt(0) == '+' && number.startsWith(countryCode)) {
					number = toNationalNumber(number);
				} else if(countryCode.startsWith("00") && number.startsWith(countryCode.substring(2), 1)) {
					number = toNationalNumber(number);
				}
			} else if(number.startsWith("00")) {
				if(countryCode.startsWith("00") && number.startsWith(countryCode)) {
					number = toNationalNumber(number);
				} else if(countryCode.charAt(0) == '+' && number.startsWith(countryCode.substring(1), 2)) {
					number = toNationalNumber(number);
				}
			}
		}

		return number;
	}
    
	private static String addTrunkPrefix(String nationalNumber) {
		// Numbers of 10 or more digits that start with '10', or with a digit from 2 to 8, get a
		// leading '0'. For example, '2112345678' becomes '02112345678', while '13912345678' and
		// shorter numbers are unchanged.
		if(nationalNumber==null || nationalNumber.length() < 10) return nationalNumber;

		boolean needAdd = false;
    	if(nationalNumber.startsWith("10")) {
    		needAdd = true;    		
    	} else if(nationalNumber.charAt(0)>'1' && nationalNumber.charAt(0)<'9') {
    		needAdd = true;       		
    	}
    	
    	if(needAdd) {
    		nationalNumber = "0"+nationalNumber;
    	}
    	
    	return nationalNumber;
	}
	
	/**
	 *  Converts an international number to a national number
	 */
	public static String toNationalNumber(String number) {
		// Strips a table country code after '+' or '00' and then adds the trunk '0', e.g.
		// '+862112345678' gives '02112345678'. Numbers whose code is in neither table, such as
		// '+1...', come back unchanged.
		if(number != null && number.length() >= 1) {
			if(number.charAt(0) == '+') {
				for(int i=0; i<twoDigitCodes.length; i++) {
	        		if(number.startsWith(twoDigitCodes[i], 1)) {
	        			number = number.substring(3).trim();
	        			return addTrunkPrefix(number);
	        		}	
	        	}
				
				for(int i=0; i<threeDigitCodes.length; i++) {
	        		if(number.startsWith(threeDigitCodes[i], 1)) {
	        			number = number.substring(4).trim();
	        			return addTrunkPrefix(number);
	        		}		
	        	}
			} else if(number.startsWith("00")) {
				for(int i=0; i<twoDigitCodes.length; i++) {
	        		if(number.startsWith(twoDigitCodes[i], 2)) {
	        			number = number.substring(4).trim();
	        			return addTrunkPrefix(number);
	        		}		
	        	}
				for(int i=0; i<threeDigitCodes.length; i++) {
	        		if(number.startsWith(threeDigitCodes[i], 2)) {
	        			number = number.substring(5).trim();
	        			return addTrunkPrefix(number);
	        		}		
	        	}
			}

		}
		
		return number;
	}
	
	public static String formatForChina(String number) {
		if(number!=null && (number.length() >= 7)) {
			// A number is masked only when it has 7 or more characters, hiding is enabled and the
			// home prefix is +86.
			if(TeleConfig.isHideInNumber() && "+86".equals(PhoneNumberLocator.countryPrefix)) {
				return AreaCodes.formatHiddenNumber(number);
			}
		}
		
		return number;
	}
	
	public static boolean isSameNumber(String na, String nb) {
		if(na == null) {
			return (nb==null);
		} else if(nb == null) {
			return false;
		} else if(na.length()<1) {
			return (nb.length()<1);
		} else if(nb.length()<1) {
			return false;
		}
		
		// Both numbers are compared in 00 form.
		if(na.charAt(0) == '+') {
			na = "00"+na.substring(1);
		}
		int lena = na.length();

		if(nb.charAt(0) == '+') {
			nb = "00"+nb.substring(1);
		}
		int lenb = nb.length();
		
		if(lena == lenb) {
			return na.equals(nb);
		} else if(lena < lenb) {
			// A shorter number of more than 5 characters matches when, without a leading trunk
			// '0', it ends the longer one and the longer one starts with a country code. For
			// example, '02112345678' matches '+862112345678'.
			if(lena > 5) {				
				if(nb.endsWith((na.charAt(0)=='0')?na.substring(1):na)) {
					return hasCountryCodeAt(nb, lenb-lena); //code at prev pos
				}
			}
			return false;
		}

		if(lenb > 5) {
			if(na.endsWith((nb.charAt(0)=='0')?nb.substring(1):nb)) {
				return hasCountryCodeAt(na, lena-lenb); //code at prev pos
			}
		}
		
		return false;
	}	
	
	private static boolean hasCountryCodeAt(String num, int endDist) {
		// Needs a '+' or '00' start; a following 1 or 7 counts as a code, otherwise a two-digit
		// and then a three-digit table entry must sit at that position.
		if(num == null || num.length() < 3) return false;

		int start = 0;
		if(num.charAt(0) == '+') {
			start = 1;
		} else if(num.startsWith("00")) {
			start = 2;
		}
		
		if(start > 0) {
			if(num.charAt(start)=='1' || num.charAt(start)=='7') {
				return true;
			} else {
				for(int i=0; i<twoDigitCodes.length; i++) {				
					if(num.charAt(start)==twoDigitCodes[i].charAt(0) &&
					   num.charAt(start+1)==twoDigitCodes[i].charAt(1) ) {
	        			return true;
	        		}	
	        	}
				
				for(int i=0; i<threeDigitCodes.length; i++) {
	        		if(num.charAt(start)==threeDigitCodes[i].charAt(0) &&
	        		   num.charAt(start+1)==threeDigitCodes[i].charAt(1) &&
	        		   num.charAt(start+2)==threeDigitCodes[i].charAt(2)) {
	        			return true;
	        		}		
	        	}	    		
			}
		}

		return false;
	}
	 
	public static String normalizeForDisplay(String tel) {
		if(tel==null || tel.length()<1) return tel;
		
		// Numbers starting with '+' are returned unchanged; others are normalized by the first
		// handler claiming the home dial prefix.
		if(tel.charAt(0)!='+') {
	    	for(int i=0; i<handlers.size(); i++) {
	        	if(handlers.get(i).isUsNumber(PhoneNumberLocator.countryDialPrefix)) {
	        		tel = handlers.get(i).normalizeNumber(tel);
	        		break;
	        	}
	        }
		}
		
    	return tel;
	}
	
    public static void loadStrings(Context context) {
    	// Keeps an existing name cache, but reloads all three labels on each call.
    	if(nameCache == null) {
    		nameCache = new LinkedHashMap<String,String>();
    	}
    	unknownNumberLabel = context.getResources().getString(R.string.str_unknown_number);
    	extnLabel = context.getResources().getString(R.string.str_extn);
    	cnRailLabel = context.getResources().getString(R.string.str_cnrail_tel);
    }
}
