package com.bratanex.dialer.ent;

import com.bratanex.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One person of an enterprise directory file: name, short code (extension), numbers and the
 * groups it sits under (group / subGroup / sub). The callers read the same data under several
 * names: the directory list (phone, altPhone, phone3), the phone picker (phone1..phone4) and the
 * contact card (branch, dept, dept2, title, phoneA/B, mobileA/B); the constructors fill each set.
 */
public class ContactRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public String displayName;
	public String code;
	public String phone;
	public String altPhone;
	public String phone3;
	public String group;
	public String subGroup;
	public String sub;
	// a fourth header level after group, subGroup and sub (part of the header id); "" for none
	public String pinyin = "";
	public String title = "";
	public String email = "";
	public String remark;
	public String extra;
	public String description;
	public String iconUrl;
	public boolean header;
	public int color;
	// the header id (EntAdapter.getHeaderId); below 0 until worked out
	public long sortValue = -1;

	// the phone picker's names: phone1 = phone, phone2 = altPhone, phone3, phone4 = code
	public String phone1;
	public String phone2;
	public String phone4;

	// the contact card's names: branch = group (or the Branch column), dept = subGroup, dept2 = sub,
	// dept3 = "", phoneA = code, phoneB = phone3, mobileA = phone, mobileB = altPhone
	public String branch;
	public String dept;
	public String dept2;
	public String dept3 = "";
	public String phoneA;
	public String phoneB;
	public String mobileA;
	public String mobileB;
	// WeChat data-row ids of the contacts holding mobileA / mobileB, -1 if none
	public long wxIdA = -1;
	public long wxIdB = -1;

	public ContactRecord(String name, String group, String subGroup, String title, String code, String phone,
			String altPhone) {
		this(name, group, subGroup, title, code, phone, altPhone, "");
	}

	// the columns of a directory file: Name, Short No., Phone, Phones (one number, or two split by
	// ';'), Email, then the groups and the title
	public ContactRecord(String name, String group, String subGroup, String title, String code, String phone,
			String altPhone, String email) {
		this.name = name;
		this.displayName = name;
		this.group = group;
		this.subGroup = subGroup;
		this.sub = "";
		this.title = title;
		this.email = email;
		this.code = code;
		this.phone = phone;
		int semi = altPhone.indexOf(';');
		this.altPhone = semi >= 0 ? altPhone.substring(0, semi) : altPhone;
		this.phone3 = semi >= 0 ? altPhone.substring(semi + 1) : "";
		this.description = getSubtitle() + (title.length() > 0 ? " " + title : "");

		this.phone1 = phone;
		this.phone2 = this.altPhone;
		this.phone4 = code;
		this.branch = group;
		this.dept = subGroup;
		this.dept2 = sub;
		this.phoneA = code;
		this.phoneB = phone3;
		this.mobileA = phone;
		this.mobileB = this.altPhone;
	}

	// the format with Branch and Remark columns after the title
	public ContactRecord(String name, String group, String subGroup, String title, String branch, String remark,
			String code, String phone, String altPhone, String email) {
		this(name, group, subGroup, title, code, phone, altPhone, email);
		this.branch = branch;
		this.remark = remark;
	}

	// subGroup and sub joined by " / "; "" when both are empty
	public String getSubtitle() {
		StringBuilder sb = new StringBuilder();
		if (subGroup != null && subGroup.length() > 0)
			sb.append(subGroup);
		if (sub != null && sub.length() > 0)
			sb.append(sb.length() > 0 ? " / " : "").append(sub);
		return sb.toString();
	}

	// the organisation line: group, then the subtitle and the title
	public String getInfo() {
		String subtitle = getSubtitle();
		if (title != null && title.length() > 0)
			subtitle = subtitle.length() > 0 ? subtitle + " " + title : title;
		if (group == null || group.length() == 0)
			return subtitle;
		return subtitle.length() > 0 ? group + ", " + subtitle : group;
	}

	// the record as JSON, in the form of the other caller cards (type 1: directory entry)
	public String getSummary() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("type", 1);
			obj.put("id", code);
			obj.put("name", name);
			JSONArray arr = new JSONArray();
			String info = getInfo();
			if (info.length() > 0)
				arr.put(info);
			obj.put("orgs", arr);
			arr = new JSONArray();
			for (String p : new String[] { phone, altPhone, phone3, code }) {
				if (p != null && p.length() >= 3)
					arr.put(p);
			}
			obj.put("phones", arr);
			arr = new JSONArray();
			if (email != null && email.length() > 0)
				arr.put(email);
			obj.put("emails", arr);
			obj.put("note", remark != null ? remark : "");
			return obj.toString();
		} catch (JSONException e) {
			LogUtil.logErrorThrowable("BrataNex.EntRecord", "getSummary", e);
		}
		return null;
	}
}
