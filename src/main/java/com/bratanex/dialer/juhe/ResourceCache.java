/*
 * Inflates the fragment_juhe layout as this fragment's view and logs how many milliseconds
 * inflation took. Once the host activity exists, it keeps that activity and its application
 * context. It also swaps rootView for the activity's entrRoot view when that view is present.
 */
package com.bratanex.dialer.juhe;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratanex.dialer.R;
import com.bratanex.util.LogUtil;

public class ResourceCache extends Fragment {

    private Activity hostActivity;
    private Context appContext;
    private View     rootView;
    private long     createTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The timestamp is taken before inflating, so the logged difference covers only the
        // inflate call.
        this.createTime = System.currentTimeMillis();
        this.rootView = inflater.inflate(R.layout.fragment_juhe, container, false);

        long now = System.currentTimeMillis();
        LogUtil.logDebug("Acme.JuheFrg", "inflate done. " + createTime + "~" + now + ", " + (now - createTime) + "ms.");

        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        this.hostActivity = getActivity();
        // getActivity is non-null here because onActivityCreated runs after the fragment is
        // attached.
        this.appContext = getActivity().getApplicationContext();

        // If the view with id entrRoot is found through getActivity(), it replaces the inflated root.
        // Otherwise the inflated view is kept and an error is logged.
        View view = getActivity().findViewById(R.id.entrRoot);
        if (view != null) {
            this.rootView = view;
        } else {
            LogUtil.logError("Acme.JuheFrg", "findViewById return null.");
        }
    }

    public void onEntryResumed() {
    }
}
