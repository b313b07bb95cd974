/*
 * Shows an ordered list of audio codecs, each row drawn as its name with a checked or unchecked
 * icon on the left and a drag handle on the right. setCodecList fills the shared items list from a
 * semicolon-separated string: the codecs it names come first as enabled, then every other built-in
 * codec as disabled. Tapping a row flips its enabled flag and redraws, and moveItem reorders
 * items. getEnabledCodecs turns the current order and flags back into a semicolon-separated
 * string.
 */
package com.bratanex.dialer.ui.setup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratanex.dialer.R;

import java.util.ArrayList;
import java.util.List;

class CodecListAdapter extends RecyclerView.Adapter {
	
	/**
	 * Built-in codec names; setCodecList appends any that the input string lacks as disabled, and
	 * getCodecCount reports this array's length, not the number of list items.
	 */
	private String[] codecs = { "G729", "G722", "GSM", "PCMA", "PCMU", "opus", "iLBC" };
	private Drawable checkOnIcon;
	private Drawable checkOffIcon;
	private Drawable dragIcon;
	
	CodecListAdapter(Context context, Handler handler) {
		int size = context.getResources().getDimensionPixelSize(R.dimen.checkbox_width);
        checkOnIcon = context.getResources().getDrawable(R.drawable.check_on);
        checkOnIcon.setBounds(0, 0, size, size);
        checkOffIcon = context.getResources().getDrawable(R.drawable.check_off);
        checkOffIcon.setBounds(0, 0, size, size);
        
        // The drag icon is 88% of the checkbox size in integer math, e.g. 50 px becomes 44 px.
        size = (size * 88 / 100);
        dragIcon = context.getResources().getDrawable(R.drawable.ic_drag);
        dragIcon.setBounds(0, 0, size, size);
	}
	
	@Override
    public int getItemCount() {
		return items.size();
	}
    
	@Override
    public int getItemViewType(int position) {
        return 0;	// 我们只有一种列表项
	}
	
	// 本函数用于创建列表项的视图，只用于新建列表项（即当前列表的空间未满或需要新增的列表项）时
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_codec_list, parent, false);
        return new CodecHolder(view);
    }

    // 每当父视图需要为某一位置处的数据显示列表项时，将调用本函数
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CodecHolder itemHolder = (CodecHolder)holder;
        itemHolder.position = position;
        itemHolder.codecName.setText(items.get(position).name);

        boolean enabled = items.get(position).enabled;
        itemHolder.codecName.setCompoundDrawables(enabled ? checkOnIcon : checkOffIcon, null, dragIcon, null);
    }
    
    void setCodecList(String codecList) {
		items.clear();
		
		// Input order becomes list order, e.g. "PCMA;G722" gives PCMA then G722, both enabled.
		String [] codecs = codecList.split(";");
		for (String codec : codecs) {
			items.add(new CodecItem(codec, true));
		}
		
		// 将未启用的codec放到列表后面
		for (String codec : this.codecs) {
			// This is a substring test on the whole input string, not an exact match against the
			// split names.
			if (! codecList.contains(codec)) {
				items.add(new CodecItem(codec, false));
			}
		}
	}
    
    /**
     * Moves one item by repeatedly swapping it with its neighbour, e.g. [A,B,C] with from=0, to=2
     * becomes [B,A,C] and then [B,C,A]; it does not notify the adapter itself.
     */
    void moveItem(int from, int to) {
		if (from < to) {
			while (from < to) {
				items.add(from, items.get(from+1));
				items.remove(from+2);
				from++;
			}
			
		} else {
			while (from > to) {
				items.add(from-1, items.get(from));
				items.remove(from+1);
				from--;
			}
		}
	}
    
    int getCodecCount() {
		return codecs.length;
	}
    
    // 返回以分号分隔的已启用codec列表
    String getEnabledCodecs() {
	    // Enabled names are joined in their current list order with no trailing separator, e.g.
	    // "G722;PCMA".
	    StringBuffer value = new StringBuffer();
		
	    for (CodecItem codec : items) {
	    	if (codec.enabled) {
	    		if (value.length() > 0) {
	    			value.append(';');
	    		}
				value.append(codec.name);
			}
	    }
	   
		return value.toString();
	} 

    private class CodecHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView codecName;
        private int position;

        CodecHolder(View view) {
            super(view);
            codecName = (TextView)view.findViewById(R.id.tvCodec);
            view.setOnClickListener(this);
        }

        // 点击某列表项时调用本函数，切换该codec的启用状态
        @Override
        public void onClick(View v) {
        	items.get(position).enabled = ! items.get(position).enabled;
        	// Redraws every row so that the toggled row shows its new check icon.
        	notifyDataSetChanged();	// 此处必须调用它，否则显示不会更新
        } 
    }
    
    private List<CodecItem> items = new ArrayList<>();
    
    private class CodecItem {
    	String name;
        boolean enabled;
        
		CodecItem(String name, boolean enabled) {
        	this.name = name;
        	this.enabled = enabled;
        }
    }
}
