/*
 * Edits the DSS key table one page at a time in a RecyclerView. The keys list holds every key,
 * while the adapter exposes only pageSize rows, and pageIndex maps row positions onto keys. Before
 * a page switch, an external update or serialization, saveVisibleKeys reads the on-screen spinners
 * and edit boxes back into keys. setKeys parses a string of "n:{TYPE>label/value@account}" entries
 * into DssKey objects, and getKeysString writes valid keys back in that form. The spinner
 * listeners keep each row's enabled fields in step with its type and line, and the plus button
 * sends the key number to the handler.
 */
package com.bratanex.dialer.ui.setup;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.ui.DssKeys;
import com.bratanex.tele.call.SipAccount;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

class DssKeyAdapter extends RecyclerView.Adapter {
	
	private Context context;
	private LinearLayoutManager layoutManager;
	private Handler handler;
	/**
	 * Zero-based page being shown; the key at row position p is keys[p + pageIndex * pageSize].
	 */
	private int pageIndex;
	private int pageSize;
	private int pageCount;
	
	DssKeyAdapter(Context context, LinearLayoutManager rv, Handler hdr) {
		this.context = context;
		layoutManager = rv;
		handler = hdr;
		pageIndex = 0;
		keys = new ArrayList<>();
		// pageSize and pageCount are taken from DssKeys.rowCount and DssKeys.columnCount.
		pageSize = DssKeys.rowCount;		// 每页显示的DSSKEY数
		pageCount = DssKeys.columnCount;	// DSSKEY页数
	}
	
	@Override
    public int getItemCount() {
		// Only one page of rows exists at a time, so the count is the page size rather than the
		// total number of keys.
		return pageSize;
	}
	
	@Override
    public int getItemViewType(int position) {
        return 0;	// 我们只有一种列表项
	}
	
	/**
	 * Fills in the label and value of a key only when it is of type DIAL (code 2) and returns its
	 * index; in any other case it returns -1 and leaves keys unchanged.
	 */
	int updateKeyValue(int idx, String label, String value) {
		// 先保存当前页的内容，使类型与未保存的编辑不丢失
		saveVisibleKeys(layoutManager);
		if (idx >= 0 && idx < keys.size() && keys.get(idx).typeCode == 2) {
			keys.get(idx).label = label;
			keys.get(idx).value = value;
			notifyDataSetChanged();
			
		} else {
			idx = -1;
		}
		
		return idx;
	}
	
	// 本函数用于创建列表项的视图，只用于新建列表项（即当前列表的空间未满或需要新增的列表项）时
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dss_key_list, parent, false);
        return new DssKeyHolder(view);
    }

    // 每当父视图需要为某一位置处的数据显示列表项时，将调用本函数
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DssKeyHolder itemHolder = (DssKeyHolder)holder;
        itemHolder.position = position;
        itemHolder.itemLayout.setTag(position);		// 保存列表项在当前页中的位置，供下拉框的监听器使用
        
        // Row position is page-relative, so on page 1 with pageSize 8, row 2 maps to key 10.
        int no = position + pageIndex * pageSize;	// 根据当前页算出DSSKEY序号
        // The number shown is the position within the page, not the global key number.
        itemHolder.keyNumber.setText(Integer.toString(position + 1));
        itemHolder.typeSpinner.setSelection(keys.get(no).typeCode);
        itemHolder.lineSpinner.setSelection(keys.get(no).lineIndex);
        itemHolder.labelEdit.setText(keys.get(no).label);
        if (keys.get(no).typeCode == 2) {
			// DIAL values are stored with '_' in place of ';', because ';' separates entries in
			// the key string, so they are turned back for display.
			String s = keys.get(no).value.replace('_', ';');
        	itemHolder.valueEdit.setText(s);
        } else {
        	itemHolder.valueEdit.setText(keys.get(no).value);
        }
        
        // Label and value are editable only for DIAL, PREF and TEXT (codes above 1), and the line
        // spinner only for LINE and DIAL.
        itemHolder.labelEdit.setEnabled(keys.get(no).typeCode > 1);
        itemHolder.labelEdit.setBackgroundResource(keys.get(no).typeCode > 1 ? R.drawable.input_box : 0);
        itemHolder.valueEdit.setEnabled(keys.get(no).typeCode > 1);
        itemHolder.valueLayout.setBackgroundResource(keys.get(no).typeCode > 1 ? R.drawable.input_box : 0);
        itemHolder.lineSpinner.setEnabled(keys.get(no).typeCode > 0 && keys.get(no).typeCode < 3);
        // The add button carries the global key index, while the row layout tag above carries the
        // page position.
        itemHolder.addButton.setTag(no);			// 保存DSSKEY序号，供addClickListener使用
        itemHolder.addButton.setVisibility(keys.get(no).typeCode == 2 ? View.VISIBLE : View.GONE);
    }
    
	/**
	 * E.g. "3:{DIAL>Home/12345@SIM1}" puts "{DIAL>Home/12345@SIM1}" in slot 2; key numbers outside
	 * 1..keyCount, and slots never named, end up as empty keys of type 0.
	 */
	void setKeys(String keyInfo) {
        String [] keyMap = new String[DssKeys.keyCount];
		for (int i = 0; i < keyMap.length; i++) {
			keyMap[i] = null;
		}
		
		String [] items = keyInfo.split(";");
		for (String item : items) {
			int idx = item.indexOf(':');
			if (idx > 0) {
				// A non-numeric key number makes parseInt throw NumberFormatException.
				int n = Integer.parseInt(item.substring(0, idx));
				if (n > 0 && n <= keyMap.length) {
					keyMap[n-1] = item.substring(idx+1);
				}
			}
		}
		
		keys.clear();
		for (int i = 0; i < keyMap.length; i++) {
			keys.add(parseKey(i, keyMap[i]));
		}
	}
    
    // 检查拨号和前缀类型的标签与值中是否含有保留字符
    boolean validateKeys(RecyclerView.LayoutManager layoutManager) {
    	for (int i = 0; i < keys.size(); i++) {
    		View view = layoutManager.findViewByPosition(i);
    		if (view == null) {		// 该位置没有视图
    			continue;
    		}
    		
    		EditText labelEdit = (EditText)view.findViewById(R.id.etLabel);
    		EditText valueEdit = (EditText)view.findViewById(R.id.etValue);
    		Spinner typeSpinner = (Spinner)view.findViewById(R.id.spDssType);
    		int type = typeSpinner.getSelectedItemPosition();
    		
    		if (type == 2 || type == 3) {	// 拨号或前缀
    			String label = labelEdit.getText().toString().trim();
	            String value = valueEdit.getText().toString().trim();
	            if (hasReservedChars(label) || hasReservedChars(value)) {
	                return false;
	            }
    		}
    	}
    	
    	return true;
    }
	
	// 将当前页中各列表项的内容保存到 keys 中
	private void saveVisibleKeys(RecyclerView.LayoutManager layoutManager) {
		for (int i = 0; i < pageSize; i++) {
    		View view = layoutManager.findViewByPosition(i);
    		if (view == null) {		// 该位置没有视图
    			continue;
    		}
    		
    		Spinner typeSpinner = (Spinner)view.findViewById(R.id.spDssType);
    		EditText labelEdit = (EditText)view.findViewById(R.id.etLabel);
    		EditText valueEdit = (EditText)view.findViewById(R.id.etValue);
    		Spinner lineSpinner = (Spinner)view.findViewById(R.id.spDssLine);
    		
    		int type = typeSpinner.getSelectedItemPosition();
	        int line = lineSpinner.getSelectedItemPosition();
	        // Converts the page row into the global key index.
	        int idx = i + pageIndex * pageSize;
	        boolean ok = false;
	        
	        // 线路类型：值为 LINE（1）并且线路被选中（即选择了SIM卡或SIP号或PSTN）时，为其保存一份设定值
	        if (type == 1 && line > 0) {		
		        keys.get(idx).typeCode = type;
		        keys.get(idx).label = labelEdit.getText().toString();
		        keys.get(idx).value = "";
		        keys.get(idx).lineIndex = line;
		        ok = true;
		    
		    // 拨号
	        } else if (type == 2) {				
	            String label = labelEdit.getText().toString().trim();
	            String s = valueEdit.getText().toString().trim();
	            // E.g. "123;45" is checked as "123045", so a pause separator does not fail the
	            // number test; it is then stored as "123_45".
	            String num = s.replace(';', '0');	// 把分号换成数字0后再检验号码
	            if (line > 0 && (PhoneNumberLocator.isPhoneNumber(s, false) || PhoneNumberLocator.isPhoneNumber(num, false))) {
	            	keys.get(idx).typeCode = type;
			        keys.get(idx).label = label;
			        keys.get(idx).value = s.replace(';', '_'); 
			        keys.get(idx).lineIndex = line;
	            	ok = true;
	            }
	            
	        // 前缀
	        } else if (type == 3) {				
		    	String label = labelEdit.getText().toString().trim();
		    	String value = valueEdit.getText().toString().trim();
		    	if (StringUtil.isValidPrefix(value)) {
		    		keys.get(idx).typeCode = type;
		            keys.get(idx).label = label;
		            keys.get(idx).value = value;
		            keys.get(idx).lineIndex = 0;	// 前缀设定无需指定线路
		            ok = true;
		    	}
	    	}
	        
	        // 内容无效时也保存用户填写的内容，以便翻页后仍能显示
	        if (! ok) {
	        	keys.get(idx).typeCode = type;
            	keys.get(idx).label = labelEdit.getText().toString().trim();
            	keys.get(idx).value = valueEdit.getText().toString().trim();
            	keys.get(idx).lineIndex = line;
	        }
		}
	}
	
	/**
	 * Ignores the current page and out-of-range numbers, so no save or redraw happens for them.
	 */
	void setPage(int pageNo) {
		if (pageNo == pageIndex || pageNo < 0 || pageNo >= pageCount) {
			return;
		}
		
		// 切换页面前先保存当前页的内容
		saveVisibleKeys(layoutManager);
		
		pageIndex = pageNo;
		notifyDataSetChanged();
	}
	
	// 保存当前页的内容后，返回所有DSSKEY的设置串
	String getKeysString() {
		saveVisibleKeys(layoutManager);
		
		StringBuffer value = new StringBuffer();
		for (int i = 0; i < keys.size(); i++) {
			value.append(keys.get(i).toString());
		}
		
		return value.toString();
	}
	
	/**
	 * toString writes index + 1 as the key number, so after the list is reordered this makes the
	 * numbers follow list order.
	 */
	void renumberKeys() {
		for (int i = 0; i < keys.size(); i++) {
			keys.get(i).index = i;
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Trace of "{DIAL>Home/12345@SIM1}": '>' at 5 gives type "DIAL", '/' at 10 gives label "Home",
	 * '@' at 16 gives account "SIM1" (up to the closing brace) and value "12345".
	 */
	private DssKey parseKey(int no, String value) {
		String type = "";
		String label = "";
		String other = "";
		String account = "";
		
		if (value != null && value.length() > 0) {
			int start = value.indexOf('>');
			// Entries whose '>' is not at index 5 are treated as unset and become type 0 with
			// empty fields.
			if (start == 5) {		// 格式为 {TYPE>...}，TYPE 为四个字符
				type = value.substring(1, start);		// TYPE 如 LINE、DIAL、PREF
				int idx = value.indexOf('/');			// 若有LABEL
				if (idx > start) {
				    label = value.substring(start+1, idx);
				}
				int at = value.indexOf('@');			// 若有帐号
				if (at > start) {
				    account = value.substring(at+1, value.length()-1);
				    // 值位于LABEL之后，没有LABEL时位于>之后
				    other = value.substring(idx > start ? idx + 1 : start + 1, at);
				} else {
					// For "{LINE>SIM1}" there is no '/' or '@', so value is "SIM1"; DssKey moves
					// it into account for LINE keys.
					other = value.substring(idx > start ? idx + 1 : start + 1, value.length()-1);
				}
			}
		}
		
		return new DssKey(no, type, label, other, account);
	}

	/**
	 * Several of these characters ('{', ':', '>', '/', '}') delimit the key string that parseKey
	 * reads, so they would corrupt it.
	 */
	private boolean hasReservedChars(String s) { // 检查是否含有保留字符
        for (int i = 0; i < s.length(); i++) {
            if ("{&:=<>/}".indexOf(s.charAt(i)) >= 0) {
                return true;
            }
        }
        
        return false;
    }
	
	// keys 中的索引范围为：0 ~ DssKeys.keyCount - 1
	private List<DssKey> keys;
	
    // 保存一个DSSKEY的设置，翻页时用于读写用户填写的内容
    private class DssKey {
    	int typeCode;
        String typeName;
        String label;
        String value;
        String account;
        int lineIndex;
		int index;
		
        DssKey(int no, String tp, String lb, String vu, String ac) {
            index = no;
        	typeName = tp;
            if ("LINE".equals(tp)) {
            	typeCode = 1;
    	    } else if ("DIAL".equals(tp)) {
    	    	typeCode = 2;
    	    } else if ("PREF".equals(tp)) {
    	    	typeCode = 3;
    	    } else if ("TEXT".equals(tp)) {
    	    	typeCode = 4;
    	    } else {
    	    	typeCode = 0;
    	    }
            
		    label = lb;
		    // LINE entries carry the line name where other types carry their value, so it is
		    // swapped into account here.
		    if (typeCode == 1) {
		    	value = "";
		    	account = vu;
		    } else {
		    	value = vu;
		    	account = ac;
		    }
		    
		    if (typeCode == 0 || typeCode >= 3) {	// 尚未设置，或该类型无需指定线路
		    	lineIndex = 0;
		    } else if ("SIM1".equals(account)) {
	    	    lineIndex = 1;
		    } else if ("SIM2".equals(account)) {
		    	lineIndex = 2;
	        } else if ("PSTN".equals(account)) {
	        	lineIndex = 3;
	        } else if (account.length() > 3 && account.startsWith("SIP")) {
	        	// E.g. "SIP2" gives '2' - '0' + 3 = 5; toString subtracts 3 again, and an account
	        	// that matches no case leaves lineIndex at 0.
	        	lineIndex = account.charAt(3) - '0' + 3;
	        }
		    
		    // A LINE key's label is always replaced with the current line name, so a label stored
		    // in the string is not kept.
		    if (typeCode == 1) {
		    	if (lineIndex == 1) {			// 线路索引代表第一张SIM卡
	    			label = SimHelper.sim1OperatorName;
			    } else if (lineIndex == 2) {	// 线路索引代表第二张SIM卡
		    		label = SimHelper.sim2OperatorName;
		        } else if (lineIndex == 3) {	// 线路索引代表PSTN
			        label = context.getResources().getString(R.string.str_tele_pstn);
		        } else if (lineIndex > 3) {		// 线路索引代表SIP帐号，查找该帐号的标签
		        	label = SipAccount.findLabel(context, account);
			    }
		    }
        }
        
        @Override
        public String toString() {
        	String result = "";
        	// TEXT (4) and unset keys always serialize to an empty string.
        	if (typeCode < 1 || typeCode > 3) {
    		    return result;
    	    }
    		
    		StringBuffer key = new StringBuffer();
    		// Same '_'-to-'0' substitution as in saveVisibleKeys, so pause-encoded numbers pass
    		// the phone number check.
    		String num = value == null ? value : value.replace('_', '0');
    		if (typeCode == 1 && lineIndex > 0) {	// LINE类型的key无需value	
    			key.append(Integer.toString(index + 1));
    			if (lineIndex == 1) {
    				key.append(":{LINE>SIM1};");
    			} else if (lineIndex == 2) {
                    key.append(":{LINE>SIM2};");
                } else if (lineIndex == 3) {
                    key.append(":{LINE>PSTN};");
                } else {
                	key.append(":{LINE>SIP");
                	key.append(Integer.toString(lineIndex - 3)).append("};");
                }
    		} else if (typeCode == 2 && lineIndex > 0 && (PhoneNumberLocator.isPhoneNumber(value, false)
	            || PhoneNumberLocator.isPhoneNumber(num, false))) { 	// 有TYPE、LABEL、VALUE、帐号
    			key.append(Integer.toString(index + 1));
    			key.append(":{DIAL>");
    			if (label.length() > 0) {
    				key.append(label);
    				key.append('/');
    			}
                key.append(value);
                if (lineIndex == 1) {
                	key.append("@SIM1};");
                } else if (lineIndex == 2) {
                    key.append("@SIM2};");
                } else if (lineIndex == 3) {
                    key.append("@PSTN};");
                } else {
                	key.append("@SIP");
                    key.append(Integer.toString(lineIndex - 3)).append("};");
                }
    		} else if (typeCode == 3 && StringUtil.isValidPrefix(value)) {
    			key.append(Integer.toString(index + 1));
                key.append(":{PREF>");
                if (label.length() > 0) {
                	key.append(label);
                	key.append('/');
                }
                
                key.append(value);
                key.append("};");
    	    }
    		
    		result = key.toString();
    		return result;
        }
    }
    
    private AdapterView.OnItemSelectedListener typeSelectedListener = new AdapterView.OnItemSelectedListener() {

    	@Override
        public void onItemSelected(AdapterView<?> parent, View selectedView, int selected, long id) {
            // The spinner's parent carries the page position tag that onBindViewHolder sets on the
            // row layout; rows without a tag are ignored.
            View view = (View)parent.getParent();
            Object tag = view.getTag();
            if (tag == null) {
            	return;
            }
            
            int position = (Integer)tag;
            if (position < 0 || position > pageSize) {
            	return;
            }
            
            Spinner lineSpinner = (Spinner)view.findViewById(R.id.spDssLine);
	        // Types other than LINE and DIAL reset and lock the line spinner.
	        if (selected < 1 || selected >= 3) {
	            lineSpinner.setSelection(0);
	        }
	            
            lineSpinner.setEnabled(selected > 0 && selected < 3);
            int line = lineSpinner.getSelectedItemPosition();
            // PstnConfig.isNotUsePstn picks position 4 (first SIP account) over 3 (PSTN) as the
            // default line.
            if (line == 0 && selected > 0 && selected < 3) {	// 类型为线路或拨号且尚未选择线路时，自动选择默认线路
            	line = (PstnConfig.isNotUsePstn() ? 4 : 3);
            	lineSpinner.setSelection(line);
            }
            
            bindKeyViews(position, view, selected, line);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    };
    
    private AdapterView.OnItemSelectedListener lineSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View selectedView, int selected, long id) {
            View view = (View)parent.getParent();
            Object tag = view.getTag();
            if (tag == null) {
            	return;
            }
            
            int position = (Integer)tag;
            if (position < 0 || position > pageSize) {
            	return;
            }
            
            Spinner typeSpinner = (Spinner)view.findViewById(R.id.spDssType);
            // A line change redraws the row with the type that is currently selected.
            bindKeyViews(position, view, typeSpinner.getSelectedItemPosition(), selected);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    };
    
    /**
     * Updates the row's views directly without touching keys; the edits reach keys only through
     * saveVisibleKeys.
     */
    private void bindKeyViews(int position, View view, int type, int line) {
	    View valueLayout = view.findViewById(R.id.llValue);
	    EditText labelEdit = (EditText)view.findViewById(R.id.etLabel);
	    EditText valueEdit = (EditText)view.findViewById(R.id.etValue);
	            
	    labelEdit.setEnabled(type > 1);
	    labelEdit.setBackgroundResource(type > 1 ? R.drawable.input_box : 0);
	    valueEdit.setEnabled(type > 1);
	    valueLayout.setBackgroundResource(type > 1 ? R.drawable.input_box : 0);
	            
	    if (type == 1) {	// 类型为线路时，标签显示线路名，并清空号码
	    	String label = "";
		    if (line == 1) {		// 线路为第一张SIM卡
		    	label = SimHelper.sim1OperatorName;
			} else if (line == 2) {	// 线路为第二张SIM卡
			    label = SimHelper.sim2OperatorName;
			} else if (line == 3) {	// 线路为PSTN
				label = context.getResources().getString(R.string.str_tele_pstn);
			} else if (line > 3) {	// 线路为SIP帐号
				label = SipAccount.findLabel(context, "sip" + (line - 3));
	        }
		    
		    labelEdit.setText(label);
		    valueEdit.setText("");
	    }
	        
	    View button = view.findViewById(R.id.ivAddc);
	    button.setVisibility(type == 2 ? View.VISIBLE : View.GONE); 
	}
	
	// 加号（+）的点击事件监听器
	private View.OnClickListener addClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view.getTag() != null) {
    			Message msg = new Message();
    			// what = -1 tells the handler that the plus button was pressed, and arg1 holds the
    			// global key index from the button tag.
    			msg.what = -1;			// 表示加号被点击了
        		msg.arg1 = (Integer)view.getTag();	// tag属性保存的是DSSKEY序号
    			handler.sendMessage(msg); 
    		}
		}
    };

    private class DssKeyHolder extends RecyclerView.ViewHolder {
        int position;
        TextView keyNumber;
        Spinner typeSpinner;
        Spinner lineSpinner;
        EditText labelEdit;
        EditText valueEdit;
        View addButton;
        View valueLayout;
        View itemLayout;

        DssKeyHolder(View view) {
            super(view);
            keyNumber = (TextView)view.findViewById(R.id.tvNo);
            typeSpinner = (Spinner)view.findViewById(R.id.spDssType);
            lineSpinner = (Spinner)view.findViewById(R.id.spDssLine);
            labelEdit = (EditText)view.findViewById(R.id.etLabel);
            valueEdit = (EditText)view.findViewById(R.id.etValue);
            addButton = view.findViewById(R.id.ivAddc);
            valueLayout = view.findViewById(R.id.llValue);
            itemLayout = view.findViewById(R.id.llItem);
            // The listeners are shared by all rows and identify their row through the view tags
            // set at bind time.
            typeSpinner.setOnItemSelectedListener(typeSelectedListener);
            lineSpinner.setOnItemSelectedListener(lineSelectedListener);
            addButton.setOnClickListener(addClickListener);
        }
    }
}
