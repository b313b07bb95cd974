/*
 * Matches dialed digits or typed text against contact names and numbers, and builds highlighted
 * HTML spans for display. Parsed names from NameUtil.parseName are handled as uppercase initials
 * plus lowercase letters, and mapDigit with toKeypadDigits turns them into keypad digits.
 * filterContacts drives the search through matchType for digit patterns and matchesName for text,
 * keeping full matches ahead of partial ones. The highlight helpers share one cached font tag,
 * which filterContacts clears so the current primary color is read again.
 */
package com.bratanex.dialer.contacts;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.bratanex.dialer.ent.EntAdapter;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NameUtil;

import java.util.LinkedHashMap;
import java.util.List;

public class NumberFilter
{
	/**
	 * Cached opening font tag built by highlight; null means it is rebuilt on the next call.
	 */
	private static String highlightTag;
	
	/**
	 * Uses the keypad letter groups, e.g. 'K' to '5' and 'w' to '9'; other characters come back
	 * unchanged.
	 */
	private static char mapDigit(char ch, boolean isInitial) {
		// map letters to keypad digits; lowercase letters become '!' when isInitial is set
		if(ch>='a' && ch<='z') {
			if(isInitial) ch = '!';
			else if(ch<'d') ch = '2';
			else if(ch<'g') ch = '3';
			else if(ch<'j') ch = '4';
			else if(ch<'m') ch = '5';
			else if(ch<'p') ch = '6';
			else if(ch<'t') ch = '7';
			else if(ch<'w') ch = '8';
			else ch = '9';
		} else if(ch>='A' && ch<='Z') {
			if(ch<'D') ch = '2';
			else if(ch<'G') ch = '3';
			else if(ch<'J') ch = '4';
			else if(ch<'M') ch = '5';
			else if(ch<'P') ch = '6';
			else if(ch<'T') ch = '7';
			else if(ch<'W') ch = '8';
			else ch = '9';
		}
		
		return ch;
	}
	
	/**
	 * Returns 0 for no match, 1 for a full match, 2 for a partial match on the name's keypad
	 * digits and 3 when the number contains the filter. With inhibitNaming only a number prefix
	 * counts, giving 1 or 0.
	 */
	public static int matchType(String number, String name, String filter, boolean inhibitNaming)
	{
		if(inhibitNaming) {
			if(number != null && number.startsWith(filter)) return 1;
			else return 0;
		}
	
		if(name != null && name.length()>0 && !NumberFilter.isDialNumber(name) && !name.equals(number)) {
			String biodigits = NameUtil.parseName(name, null, true);
			
			if(biodigits != null) {
				// Type 0 drops lowercase letters and stops at a comma, so bio text "AbC" gives
				// "22": filter "22" then returns 1 and filter "2" returns 2.
				String digits = toKeypadDigits(biodigits, 0, 0);
				int match = digits.indexOf(filter);
				if( match >= 0)
					return (digits.length()==filter.length())? 1 : 2;
				
				if(SetupOptions.debugMode) {
					// match the keypad digits of the part after ", "
					int pos = biodigits.indexOf(", ")+2;
					if(pos < 2) pos = 0;  //-1+2
					
					// Type 1 maps every character, so match indexes the same position in
					// biodigits; it counts only when it lands on a non-lowercase character.
					match = toKeypadDigits(biodigits, pos, 1).indexOf(filter) + pos;
					if( match >= pos && (biodigits.charAt(match)<'a' || biodigits.charAt(match)>'z'))
						return 2;
				}					
			}
		}

		if( number == null || number.length()<filter.length() || !number.contains(filter) )
			return 0;
		else
			return 3;
	}

	/**
	 * Wraps len characters from pos in the cached font tag and converts the result with
	 * Html.fromHtml; a span running past the end is cut at the text's end. When pos is not before
	 * the end, the whole text is copied and followed only by the opening tag.
	 */
	public static Spanned highlight(String text, int pos, int len) {
        if(highlightTag == null) {
	        // The color is forced to six hex digits: "abc" becomes "000abc" and "ff3f51b5" keeps
	        // "3f51b5".
	        String color = Long.toHexString(SetupOptions.primaryColor);
	        if(color.length() < 6) {
	        	// to ensure html font color format is 6-digits
	        	color = ("000000".substring(color.length())+color);
	        } else if(color.length() > 6) {
	        	color = color.substring(color.length()-6);
	        }        
	        highlightTag = "<font color=#"+ color +">";
        }

		int tlen = text.length();
		StringBuilder str = new StringBuilder();
		if(pos < tlen)
			str.append(text.substring(0, pos));  // text before highlighted
		else
			str.append(text);
		str.append(highlightTag);
		if(pos < tlen) {
			if(pos+len >= tlen)
				str.append(text.substring(pos)); // highlighted text
			else
				str.append(text.substring(pos, pos+len)); // highlighted text
			str.append("</font>");
			if(pos+len<tlen)
				str.append(text.substring(pos+len)); // text after highlighted
		}
		
		return Html.fromHtml(str.toString());
	}
	
	public static Spanned highlightMatch(String text, String filter) {
	        String bio = NameUtil.parseName(text, null, true);
	        String tuc = bio.toUpperCase();
	        int pos = tuc.indexOf(filter);
	        if(pos <0) return null;
	        
	        int flen = filter.length();
	        int anchor = tuc.indexOf(',') + 2;
	        
	        // A match after the anchor is made relative to it and shifted back by the lowercase
	        // letters before it, and its length counts only non-lowercase characters. For bio "AB,
	        // xYz" and filter "YZ": pos 5 becomes 5 - 1 - 4 = 0, with length 1.
	        if(pos >= anchor) {
	        	int len=0;
        		for(int i=pos; i<pos+flen; i++)
        			if(bio.charAt(i)<'a' || bio.charAt(i)>'z') {
        				len ++;
        			}
	        	int offset = 0;
        		for(int i=anchor; i<pos; i++)
        			if(bio.charAt(i)>='a' && bio.charAt(i)<='z') {
        				offset --;
        			}
    			pos = pos + offset - anchor;
    			flen = len;
	        }
	    
	        return highlight(text, pos, flen);
	}

	/**
	 * Returns numbers mapped to their stored "name//..." strings, or null for an empty pattern.
	 * Without originalContacts it scans ContactCache.cache and enterprise entries; otherwise it
	 * scans the given map, plus whitelist matches for three-character patterns.
	 */
	public	static LinkedHashMap<String,String> filterContacts(Context ctx, String pattern, boolean exact, LinkedHashMap<String,String> originalContacts, List<String> excludeContactNames, List<String> excludeContactNumbers) {
		if(pattern == null || pattern.length() < 1)
			return null;

		boolean isDialNumber = isDialNumber(pattern);
		LinkedHashMap<String,String> matched = new LinkedHashMap<String,String>(),
			leftMatched = new LinkedHashMap<String,String>();

		System.currentTimeMillis();
		highlightTag = null;

		// phone contacts
		String name;
		if(originalContacts == null) {
			try {
				for(String number : ContactCache.cache.keySet()) {
					if(number.charAt(0) == '-')
						continue;  // skip keys starting with '-'
				
					String _phone = ContactCache.cache.get(number);
					// the name is the part before the last "//"
					int pos = _phone.lastIndexOf("//");
					if(pos + 2 > 2) {
						name = _phone.substring(0, pos);
					}
					else
						name = _phone;
	
					// skip excluded contacts with the same name and number
					if(excludeContactNames != null && excludeContactNumbers != null) {
						// The exclude lists are read as parallel; only the first and last entries
						// with this name are compared with the number.
						pos = excludeContactNames.indexOf(name);
						if(pos >= 0) {
							if(PhoneNumberLocator.isSameNumber(number, excludeContactNumbers.get(pos)))
								continue;
							int last = excludeContactNames.lastIndexOf(name);
							if(last > pos && PhoneNumberLocator.isSameNumber(number, excludeContactNumbers.get(last)))
								continue;
						}
					}

					if(isDialNumber) {
						pos = matchType(number, name, pattern, exact);
						if(pos == 1)
							matched.put(number, _phone);
						else if(pos >= 2)
							leftMatched.put(number, _phone);
					}
					else if(matchesName(number, name, pattern))
						matched.put(number, _phone);
				}
				
				// Enterprise contacts
				EntAdapter.matchEntries(pattern, isDialNumber, matched, leftMatched, exact);
				matched.putAll(leftMatched);
				leftMatched.clear();
			}catch(Exception e) {
				LogUtil.logException("Acme.phFilter", e);
			}
		}
		else {
			for(String number : originalContacts.keySet()) {
				String _phone = originalContacts.get(number);
				// Unlike the cache scan, the name here ends at the first "//".
				int pos = _phone.indexOf("//");
				if(pos > 0) {
					name = _phone.substring(0, pos);
				}
				else
					name = _phone;
				if(isDialNumber) {
					pos = matchType(number, name, pattern, exact);
					if(pos == 1)
						matched.put(number, _phone);
					else if(pos >= 2)
						leftMatched.put(number, _phone);
				}
				else if(matchesName(number, name, pattern))
					matched.put(number, _phone);
			}
			if(leftMatched.size() > 0)
				matched.putAll(leftMatched);  // so the exact match will be displayed ahead of partial matches.
			leftMatched.clear();
			
			if(pattern.length() == 3) {
				WhiteLists.collectMatches(pattern, isDialNumber,matched, leftMatched, exact);
				matched.putAll(leftMatched);
				leftMatched.clear();
			}
		}

		return matched;
	}

	public static boolean isNonDigit(char ch) {
		if(ch < '0' || ch > '9')
			return true;
		else
			return false;
	}
	/**
	 * Expects a non-empty pattern; "+123" passes, as does a lone "+", while "12-3" fails.
	 */
	public static boolean isDialNumber(String pattern) {
		// digits only, optionally with a leading '+'
		if(isNonDigit(pattern.charAt(0)) && pattern.charAt(0) != '+')
			return false;
		for(int i=1; i<pattern.length(); i++)
			if(isNonDigit(pattern.charAt(i)))
				return false;
		return true;
	}
	
	/**
	 * Compares against uppercased names, so the pattern is expected in uppercase; a null pattern
	 * matches any non-null name. A name equal to the number is rejected before the parsed name is
	 * tried.
	 */
	public	static boolean matchesName(String number, String name, String pattern) {
		int pos;

		if(name == null) {
			return false;
		} else if(pattern == null || name.toUpperCase().contains(pattern)) {
			return true;
		} else if(name.equals(number)) {
			// name must not equals the phone number
			return false;
		} else  {
			String biodigits = NameUtil.parseName(name, null, true);
			if(biodigits != null) {
				pos = biodigits.toUpperCase().indexOf(pattern);
				if(pos >= 0 && (biodigits.charAt(pos)<'a' || biodigits.charAt(pos)>='z'))
					return true;
			}
		}

		return false;
	}

	/**
	 * Like highlightMatch, but matches keypad digits of the uppercased parsed name; type 2 maps
	 * one character to one and keeps commas, so indices in dig line up with bio.
	 */
	public static Spanned highlightInitials(String text, String filter) {
        String bio = NameUtil.parseName(text, null, true);
        String dig = toKeypadDigits(bio.toUpperCase(), 0, 2);
        int pos = dig.indexOf(filter);
        if(pos <0) return null;
        
        int flen = filter.length();
        int anchor = dig.indexOf(',') + 2;
        
        if(pos >= anchor) {
        	int len=0;
    		for(int i=pos; i<pos+flen; i++)
    			if(bio.charAt(i)<'a' || bio.charAt(i)>'z') {
    				len ++;
    			}
        	int offset = 0;
    		for(int i=anchor; i<pos; i++)
    			if(bio.charAt(i)>='a' && bio.charAt(i)<='z') {
    				offset --;
    			}
			pos = pos + offset - anchor;
			flen = len;
        }
    
        return highlight(text, pos, flen);
	}

	private static String toKeypadDigits(String text, int offset, int type) {
		char digit;
		StringBuffer sb = new StringBuffer();
		if(type==0) {
			for(int i=offset; i<text.length(); i++) {
				digit = mapDigit(text.charAt(i), true);
				if(digit >= '0') sb.append(digit);
				else if(digit == ',') break;
			}
		} else {
			for(int i=offset; i<text.length(); i++) {
				digit = mapDigit(text.charAt(i), false);
				sb.append(digit);
			}
		}
		
		return sb.toString();
	}

	/**
	 * Highlights the first span matching filter when a single space may be skipped before each
	 * filter character after the first; filter must be non-empty. For text "Jo Ann" and filter
	 * "JoA" the span is "Jo A", pos 0, length 4.
	 */
	public static Spanned highlightLoose(String text, String filter) {
	        int tlen = text.length();
	        int pos;
	        int len = 0;
	        boolean matched = false;
	        for(pos=0; pos <= tlen-filter.length(); pos++) {
	        	if(text.charAt(pos) == filter.charAt(0)) {
	        		int i,j;
	        		// match the filter while skipping single spaces in the text
	        		for(i=pos+1,j=1; j<filter.length(); j++) {
	        			if(i<tlen && text.charAt(i) == ' ') i++;
	        			if(i<tlen && filter.charAt(j)==text.charAt(i)) i++;
	        			else break;	        			
	        		}
		    		if(j >= filter.length()) {
		    			len = i - pos;
		    			matched = true;
		    			break;
		    		}	        			
	        	}
	        }
	        
	        return matched? highlight(text, pos, len) : null;
	}
}
